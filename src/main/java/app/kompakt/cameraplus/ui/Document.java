/*
 * Fixed set of three documents, each built from a title resource, a header resource and an asset
 * path; Licences points into licenses as a plain text file, the other two into docs as Markdown.
 */
package app.kompakt.cameraplus.ui;

import app.kompakt.cameraplus.R;

public enum Document {
    Privacy(
            R.string.about_privacy_policy,
            R.string.about_privacy_policy_header,
            "docs/privacy-policy.md"
    ),
    Terms(
            R.string.about_terms,
            R.string.about_terms_header,
            "docs/terms-of-use.md"
    ),
    Licences(
            R.string.about_licences,
            R.string.about_licences_header,
            "licenses/NOTICES.txt"
    );

    /** String resource of the document's header. */
    public final int header;
    /** Asset path of the document's text. */
    public final String asset;

    Document(int title, int header, String asset) {
        this.header = header;
        this.asset = asset;
    }
}

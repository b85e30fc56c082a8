/*
 * Pairs a piece of detected text with the kind of thing it is.
 */
package app.kompakt.cameraplus

import androidx.annotation.StringRes

/** A found phone number, address, link or e-mail address, with its text. */
data class Find(val kind: Kind, val text: String) {
	/**
	 * Each kind carries a string resource for its display title.
	 */
	enum class Kind(@StringRes val title: Int) {
		Phone(R.string.finds_kind_phone),
		Address(R.string.finds_kind_address),
		Link(R.string.finds_kind_link),
		Email(R.string.finds_kind_email),
	}
}

/*
 * Regular expressions that find links, phone numbers, email addresses and street addresses in
 * text.
 */
package app.kompakt.cameraplus;

import kotlin.text.Regex;

public abstract class Finds {
    public static final Regex link = new Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+|\\b[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|org|net|edu|gov|io|co|us|app|dev|info|me)\\b(?:/[^\\s<>\"]*)?");
    /**
     * The lookarounds stop a match inside a word or after a dot. The second branch takes a +
     * followed by 9 to 18 digits, spaces, dots or dashes.
     */
    public static final Regex phone = new Regex("(?<![\\w.])(?:\\+?1[\\s.-]?)?(?:\\(\\d{3}\\)\\s?|\\d{3}[\\s.-])\\d{3}[\\s.-]?\\d{4}(?![\\w])|(?<![\\w.])\\+\\d[\\d\\s.-]{7,16}\\d(?![\\w])");
    public static final Regex email = new Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /**
     * Needs a 1 to 6 digit number and a listed street suffix. The unit, city, state and ZIP parts
     * are optional.
     */
    public static final Regex address = new Regex("(?i)\\b\\d{1,6}\\s+(?:[NSEW]\\.?\\s+)?(?:[A-Za-z0-9'.-]+\\s+){0,4}(?:Street|St|Avenue|Ave|Road|Rd|Boulevard|Blvd|Drive|Dr|Lane|Ln|Way|Court|Ct|Place|Pl|Highway|Hwy|Parkway|Pkwy|Circle|Cir|Trail|Trl|Pike|Terrace|Ter|Square|Sq|Loop|Run|Row|Alley|Plaza|Broadway)\\b\\.?(?:\\s*,?\\s*(?:Apt|Suite|Ste|Unit|#)\\.?\\s*[\\w-]+)?(?:\\s*,?\\s*[A-Za-z][A-Za-z .'-]{1,30}?\\s*,\\s*[A-Z]{2}\\b(?:\\s+\\d{5}(?:-\\d{4})?)?|\\s*,?\\s*[A-Z]{2}\\s+\\d{5}(?:-\\d{4})?)?");
}

/*
 * Selects the base size and length limit that DynamicTextSize applies.
 */
package unnamed

enum class TextType {
    Title,
    Body
}

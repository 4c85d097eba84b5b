// Stand-in for the host's REST framework: the JSON body of an error answer.
package jetbrains.gap.resource.error

open class ApiError(
    val error: String = "",
    val error_description: String? = null,
    val error_field: String? = null,
    val error_attribute: String? = null
) {
    override fun equals(other: Any?): Boolean =
        other is ApiError && other.error == error && other.error_description == error_description &&
            other.error_field == error_field && other.error_attribute == error_attribute

    override fun hashCode(): Int = listOf(error, error_description, error_field, error_attribute).hashCode()
}

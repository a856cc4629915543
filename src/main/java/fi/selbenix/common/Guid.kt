/*
 * Wraps an identifier string as a Parcelable value whose equality and hash come from the string
 * alone. newGuid rejects empty strings and those of 1000 or more characters. It then lowercases
 * with the root locale and applies NFKD, so differently cased or composed forms compare equal.
 * getUuid returns null when the string is not UUID text, so a Guid can hold any accepted string.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class Guid private constructor(
    private val string: String
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false
        if (string != other.string) return false
        return true
    }

    fun getUuid(): UUID? {
        return try {
            UUID.fromString(string)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    override fun toString(): String {
        return string
    }

    companion object {

        private fun isValidGuidString(string: String?): Boolean {
            return when {
                string == null -> false
                string.isEmpty() -> false
                string.length >= 1000 -> false
                else -> true
            }
        }

        /**
         * Worked example: "ABC" becomes "abc", and the single ligature character "ﬁ" decomposes
         * under NFKD into the two letters "fi".
         */
        private fun normalizedString(string: String): String {
            val lowercase = string.lowercase(Locale.ROOT)
            return Normalizer.normalize(lowercase, Normalizer.Form.NFKD)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Guid> {
            override fun createFromParcel(parcel: Parcel): Guid {
                // Reading from a Parcel skips validation and normalization and takes the stored
                // string as is. A string written by writeToParcel is already normalized.
                val string = parcel.readString()!!
                return Guid(string)
            }

            override fun newArray(size: Int): Array<Guid?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun newGuid(string: String): Guid? {
            return when {
                !isValidGuidString(string) -> null
                else -> {
                    val normalizedString = normalizedString(string)
                    Guid(normalizedString)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(string)
    }
}

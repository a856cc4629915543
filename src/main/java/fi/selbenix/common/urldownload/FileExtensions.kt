/*
 * Returns true when anything already exists at this path, or when mkdirs creates it.
 */
package fi.selbenix.common.urldownload

import java.io.File

fun File.ensureDirExists(): Boolean
{
    return exists() || mkdirs()
}

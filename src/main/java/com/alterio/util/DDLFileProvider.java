/*
 * Inherits all FileProvider behaviour unchanged, adding no members of its own.
 */
package com.alterio.util;

import androidx.core.content.FileProvider;

public class DDLFileProvider extends FileProvider
{
}

/*
 * Adds nothing to FileProvider and only supplies a separately named subclass.
 */
package com.belrevan.android.nativeapp;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}

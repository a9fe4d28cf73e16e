/*
 * Adds nothing to FileProvider; only its distinct class name sets it apart.
 */
package net.soltarel.littlefairy.config;

import androidx.core.content.FileProvider;

public class ElRatonFileProvider extends FileProvider {}

/*
 * Empty FileProvider subclass; it inherits all behavior from the support-library FileProvider.
 */
package com.elvilia.l.qabmgr;

import android.support.v4.content.FileProvider;

public class RHFileProvider extends FileProvider {
}

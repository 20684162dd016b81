/*
 * Callback interface receiving a result string, a File and a Context.
 */
package com.dratavel.truthordare.Managers.DataManager;

import android.content.Context;

import java.io.File;

public interface OnTaskCompleted {
    void onTaskCompleted(String result, File savedLibPath, Context context);
}

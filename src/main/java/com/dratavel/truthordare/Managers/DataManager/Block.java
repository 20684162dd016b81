/*
 * Single-method callback interface that receives a Boolean success flag.
 */
package com.dratavel.truthordare.Managers.DataManager;

public interface Block {
    void completionBlock(Boolean success);
}

/*
 * An empty class: it declares no members and no supertype.
 */
package com.dratavel.truthordare.Fragments;

public class FeedFragment {
}

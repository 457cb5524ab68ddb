package com.mivorio.dev421413.app523835;

/**
 * The type of the galleries' unused share-helper fields.
 */
public class ShareHelper {
}

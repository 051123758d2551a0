/*
 * Raw HashSet subtype with no added behaviour: unordered and duplicate-free.
 */
package com.braneria.sdk.utils;

import java.util.HashSet;

public class KeywordSet extends HashSet {

}

/*
 * Declares an empty public utility class with no members or behavior.
 */
package com.valnovel.util;

public class PackageInfoUtil  {
}

/*
 * Declares an empty final class with no fields or methods.
 */
package com.calmetia.flappyrings;

public final class Manifest
{
}

/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.mitano.maoerduo.entity;

public class Like {
}

/*
 * Declares an empty utility class with no fields or methods.
 */
package com.garviza.imessenger.os11.ultility;

public class FileUltils {
}

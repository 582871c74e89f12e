/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ralrolor.eprint.ppl.client.components;

public class TextFitTextView  {
}

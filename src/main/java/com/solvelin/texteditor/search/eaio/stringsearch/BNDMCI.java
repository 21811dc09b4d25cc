package com.solvelin.texteditor.search.eaio.stringsearch;

/** Case-insensitive BNDM: chars are compared by the lower case of their upper case. */
public class BNDMCI extends BNDM {

	@Override
	char fold(char c) {
		return Character.toLowerCase(Character.toUpperCase(c));
	}

}

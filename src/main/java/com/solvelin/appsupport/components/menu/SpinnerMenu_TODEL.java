/*
 * Declares an empty class marked deprecated, with no fields or methods.
 */
package com.solvelin.appsupport.components.menu;

@Deprecated
public class SpinnerMenu_TODEL {

}

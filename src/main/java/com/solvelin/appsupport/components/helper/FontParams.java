/*
 * Holds one font's descriptive attributes as eleven public enum fields and turns their lowercase
 * text names into enum constants. Each static get method compares the input with fixed strings
 * using equals and returns the matching constant. Nothing in the class assigns the fields, so
 * callers parse each attribute on its own and store it themselves. Unknown input, including null,
 * ends in a thrown Error instead of a default value.
 */
package com.solvelin.appsupport.components.helper;

public class FontParams {
	/**
	 * 1: Letters printed
	 * 2: Letters written by hand
	 */
	public enum LetterType {print, hand}
	/**
	 * No default is set, so this field stays null until code outside the class assigns it; the
	 * same holds for every field below.
	 */
	public LetterType letterType;
	public enum Curvature {straight, angular, mostly_straight, mostly_curved, curved}
	public Curvature curvature;
	/**
	 * 1: Formal
	 * 2: Relaxed
	 * 3: Expressive
	 */
	public enum Formal {high, medium, low}
	public Formal formal;
	/**
	 * Constant or variable line width.
	 */
	public enum LineWidth {constant, variable}
	public LineWidth lineWidth;
	public enum LineWeight {bold, medium, thin}
	public LineWeight lineWeight;
	/**
	 * For example italic, reclined or upright (italic/oblique/upright)
	 */
	public enum Skew {italic, no, backSlanted}
	public Skew skew;
	/**
	 * Wide: picture mostly wider than high
	 * Condensed: picture mostly higher than wide
	 */
	public enum LetterWidth {width, medium, condensed}
	public LetterWidth letterWidth;
	public enum Ornament {none, shadow, filled, other}
	public Ornament ornament;
	public enum Material {none, graphite, paint, outline, interrupted, other}
	public Material material;
	/**
	 * 1: Strokes smooth
	 *     or smoothly ending
	 * 2: Strokes irregular
	 *     or irregularly ending
	 *     or brush-like
	 */
	public enum Stroke {smooth, irregular}
	public Stroke stroke;
	public enum LineEnd {none, serif}
	public LineEnd lineEnd;

	/**
	 * Matching is exact and case-sensitive, so "Print" or " print" throws. A null argument also
	 * throws, because the literal is the receiver of equals, and the message then ends in
	 * value=null. The thrown type is Error, so a catch of Exception does not stop it; every get
	 * method below follows this pattern.
	 */
	public static LetterType getLetterType(String v) {
		if ("print".equals(v))
			return LetterType.print;
		else if ("hand".equals(v))
			return LetterType.hand;
		else
			throw new Error("Unsupported LetterType value="+v);
	}

	/**
	 * The two mixed values use an underscore, matching the constant names, e.g. "mostly_curved"
	 * returns Curvature.mostly_curved.
	 */
	public static Curvature getCurvature(String v) {
		if ("straight".equals(v))
			return Curvature.straight;
		else if ("angular".equals(v))
			return Curvature.angular;
		else if ("mostly_straight".equals(v))
			return Curvature.mostly_straight;
		else if ("mostly_curved".equals(v))
			return Curvature.mostly_curved;
		else if ("curved".equals(v))
			return Curvature.curved;
		else
			throw new Error("Unsupported Curvature value="+v);
	}

	public static Formal getFormal(String v) {
		if ("high".equals(v))
			return Formal.high;
		else if ("medium".equals(v))
			return Formal.medium;
		else if ("low".equals(v))
			return Formal.low;
		else
			throw new Error("Unsupported Formal value="+v);
	}

	public static LineWidth getLineWidth(String v) {
		if ("constant".equals(v))
			return LineWidth.constant;
		else if ("variable".equals(v))
			return LineWidth.variable;
		else
			throw new Error("Unsupported LineWidth value="+v);
	}

	public static LineWeight getLineWeight(String v) {
		if ("bold".equals(v))
			return LineWeight.bold;
		else if ("medium".equals(v))
			return LineWeight.medium;
		else if ("thin".equals(v))
			return LineWeight.thin;
		else
			throw new Error("Unsupported LineWeight value="+v);
	}

	/**
	 * Here the input spelling differs from the constant: "back_slanted" maps to Skew.backSlanted,
	 * while "backSlanted" throws.
	 */
	public static Skew getSkew(String v) {
		if ("italic".equals(v))
			return Skew.italic;
		else if ("no".equals(v))
			return Skew.no;
		else if ("back_slanted".equals(v))
			return Skew.backSlanted;
		else
			throw new Error("Unsupported Skew value="+v);
	}

	/**
	 * The string "medium" is also accepted by getFormal and getLineWeight; each method returns the
	 * constant of its own enum, so the method called decides the attribute, not the text.
	 */
	public static LetterWidth getLetterWidth(String v) {
		if ("width".equals(v))
			return LetterWidth.width;
		else if ("medium".equals(v))
			return LetterWidth.medium;
		else if ("condensed".equals(v))
			return LetterWidth.condensed;
		else
			throw new Error("Unsupported LetterWidth value="+v);
	}

	public static Ornament getOrnament(String v) {
		if ("none".equals(v))
			return Ornament.none;
		else if ("shadow".equals(v))
			return Ornament.shadow;
		else if ("filled".equals(v))
			return Ornament.filled;
		else if ("other".equals(v))
			return Ornament.other;
		else
			throw new Error("Unsupported Ornament value="+v);
	}

	/**
	 * Both getOrnament and getMaterial accept "none" and "other"; as with "medium", the method
	 * called decides which enum is returned.
	 */
	public static Material getMaterial(String v) {
		if ("none".equals(v))
			return Material.none;
		else if ("graphite".equals(v))
			return Material.graphite;
		else if ("paint".equals(v))
			return Material.paint;
		else if ("outline".equals(v))
			return Material.outline;
		else if ("interrupted".equals(v))
			return Material.interrupted;
		else if ("other".equals(v))
			return Material.other;
		else
			throw new Error("Unsupported Material value="+v);
	}

	public static Stroke getStroke(String v) {
		if ("smooth".equals(v))
			return Stroke.smooth;
		else if ("irregular".equals(v))
			return Stroke.irregular;
		else
			throw new Error("Unsupported Stroke value="+v);
	}

	public static LineEnd getLineEnd(String v) {
		if ("none".equals(v))
			return LineEnd.none;
		else if ("serif".equals(v))
			return LineEnd.serif;
		else
			throw new Error("Unsupported LineEnd value="+v);
	}

	/**
	 * Each field prints by its enum name, e.g. letterType=print; unset fields appear as null, so
	 * the output also shows which attributes were never assigned.
	 */
	@Override
	public String toString() {

		return "FontParams{" +
				"letterType=" + letterType +
				", curvature=" + curvature +
				", formal=" + formal +
				", lineWidth=" + lineWidth +
				", lineWeight=" + lineWeight +
				", skew=" + skew +
				", letterWidth=" + letterWidth +
				", ornament=" + ornament +
				", material=" + material +
				", stroke=" + stroke +
				", lineEnd=" + lineEnd +
				'}';
	}
}

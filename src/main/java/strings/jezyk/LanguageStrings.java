package strings.jezyk;

/**
 * Holds only public, non-final fields and no logic, so any code holding an instance can read or
 * overwrite an entry at any time. Nothing in this class assigns a value, so every entry reads null
 * until some caller sets it.
 */
public final class LanguageStrings {

	/**
	 * The numeric suffix is one sequence shared by the String and String[] fields, so each number
	 * belongs to exactly one field. For example, 03 is textArray03 and there is no text03. Adding
	 * a field does not renumber the others. The explicit null matches Java's default for reference
	 * fields, so removing these initializers would not change behaviour.
	 */
	public String text01 = null;
	public String text02 = null;
	/**
	 * Array entries also start as null rather than an empty array, so a caller must check for null
	 * before reading the length. This class sets no rule on array length or on null elements.
	 */
	public String[] textArray03 = null;
	public String text04 = null;
	public String text05 = null;
	public String text06 = null;
	public String text07 = null;
	public String text08 = null;
	public String text09 = null;
	public String[] textArray10 = null;
	public String text11 = null;
	public String text12 = null;
	public String text13 = null;
	public String text14 = null;
	public String text15 = null;
	public String text16 = null;
	public String text17 = null;
	public String text18 = null;
	public String text19 = null;
	public String text20 = null;
	public String text21 = null;
	public String[] textArray22 = null;
	public String text23 = null;
	public String text24 = null;
	public String text25 = null;
	public String text26 = null;
	public String text27 = null;
	public String text28 = null;
	public String text29 = null;
	public String text30 = null;
	public String text31 = null;
	public String text32 = null;
	public String text33 = null;
	public String text34 = null;
	public String text35 = null;
	public String text36 = null;
	public String text37 = null;
	public String text38 = null;
	public String text39 = null;
	public String text40 = null;
	public String text41 = null;
	public String[] textArray42 = null;
	public String text43 = null;
	public String[] textArray44 = null;
	public String text45 = null;
	public String text46 = null;
	public String text47 = null;
	public String text48 = null;
	public String text49 = null;
	public String[] textArray50 = null;
	public String text51 = null;
	public String text52 = null;
	public String text53 = null;
	public String text54 = null;
	public String text55 = null;
	public String text56 = null;
	public String text57 = null;
	public String text58 = null;
	public String text59 = null;
	public String[] textArray60 = null;
	public String text61 = null;
	public String text62 = null;
	public String text63 = null;
	public String[] textArray64 = null;
	public String text65 = null;
	public String[] textArray66 = null;
	public String text67 = null;
	public String text68 = null;
	public String text69 = null;
	public String text70 = null;
	public String text71 = null;
	public String text72 = null;
	public String text73 = null;
	public String text74 = null;
	public String text75 = null;
	public String text76 = null;
	public String text77 = null;
	public String text78 = null;
	public String text79 = null;
	public String text80 = null;
	public String text81 = null;
	public String text82 = null;
	public String text83 = null;
	public String text84 = null;
	public String text85 = null;
	public String text86 = null;
	public String text87 = null;
	public String text88 = null;
	public String text89 = null;
	public String text90 = null;
	public String text91 = null;
	public String text92 = null;
	public String text93 = null;
	public String text94 = null;
	public String text95 = null;
	public String text96 = null;
	public String text97 = null;
	public String text98 = null;
	public String text99 = null;
	public String text100 = null;
	public String text101 = null;
	public String text102 = null;
	public String text103 = null;
	public String text104 = null;
	public String text105 = null;
	public String text106 = null;
	public String text107 = null;
	public String text108 = null;
	public String text109 = null;
	public String text110 = null;
	public String text111 = null;
	public String text112 = null;
	public String text113 = null;
	public String text114 = null;
	public String text115 = null;
	public String text116 = null;
	public String text117 = null;
	public String text118 = null;
	public String text119 = null;
	public String text120 = null;
	public String text121 = null;
	public String text122 = null;
	public String text123 = null;
	public String text124 = null;
	public String text125 = null;
	public String text126 = null;
	public String text127 = null;
	public String text128 = null;
	public String text129 = null;
	public String text130 = null;
	public String text131 = null;
	public String[] textArray132 = null;
	public String[] textArray133 = null;
	public String[] textArray134 = null;
	public String text135 = null;
	public String text136 = null;
	public String text137 = null;
	public String text138 = null;
	public String text139 = null;
	public String text140 = null;
	public String text141 = null;
	public String text142 = null;
	public String text143 = null;
	public String text144 = null;
	public String[] textArray145 = null;
	public String text146 = null;
	public String text147 = null;
	public String text148 = null;
	public String text149 = null;
	public String text150 = null;
	public String text151 = null;
	public String text152 = null;
	public String text153 = null;
	public String[] textArray154 = null;
	public String text155 = null;
	public String text156 = null;
	public String text157 = null;
	public String[] textArray158 = null;
	public String text159 = null;
	public String text160 = null;
	public String text161 = null;
	public String text162 = null;
	public String text163 = null;
	public String text164 = null;
	public String text165 = null;
	public String text166 = null;
	public String text167 = null;
	public String text168 = null;
	public String text169 = null;
	public String text170 = null;
	public String text171 = null;
	public String text172 = null;
	public String text173 = null;
	public String text174 = null;
	public String text175 = null;
}

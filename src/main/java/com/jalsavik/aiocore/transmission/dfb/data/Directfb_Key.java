/*
 * Defines integer key codes as enum constants and tables that turn remote command codes into key
 * symbols. DFBInputDeviceKeySymbol and DFBInputDeviceKeyIdentifier build each value from a base in
 * DFBInputDeviceKeyType. Symbols OR that base with an index, and identifiers OR it with their
 * ordinal. Modifier symbols get their index by shifting 1 left by a
 * DFBInputDeviceModifierKeyIdentifier value. getSymbol turns a raw int back into a constant, and
 * three static arrays, indexed by command code, pick a symbol for each code.
 * DFBInputDeviceLockState holds single-bit flags. All values are fixed when the classes
 * initialize, and nothing in this file changes them later.
 */
package com.jalsavik.aiocore.transmission.dfb.data;

/**
 * Holds no fields or methods of its own and serves only as a container for the nested enums. Those
 * enums carry no access modifier, so they are package-private. Code outside
 * com.jalsavik.aiocore.transmission.dfb.data cannot name them, even though this outer class is
 * public.
 */
public class Directfb_Key {
	/**
	 * Base values of the key types. A key symbol's value is its type value
	 * combined with its index inside that type.
	 **/
	enum DFBInputDeviceKeyType {
		/** unicode input**/
		DIKT_UNICODE(0x00000000),
		/** special input**/
		DIKT_SPECIAL(0x0000f000),
		/** function keys**/
		DIKT_FUNCTION(0x0000f100),
		/** modifier keys**/
		DIKT_MODIFIER(0x0000f200),
		/** lock state keys**/
		DIKT_LOCK(0x0000f300),
		/** dead keys**/
		DIKT_DEAD(0x0000f400),
		/** custom or unknown keys**/
		DIKT_CUSTOM(0x0000f500),
		/** identifier keys**/
		DIKT_IDENTIFIER(0x0000f600);

		/**
		 * Every base has a zero low byte, so OR-ing an index from 0x00 to 0xFF into it leaves the
		 * type bits intact. For example, 0xf100 | 0x0C gives 0xf10C. The unicode base is zero, so
		 * those symbols equal their index. Bases step by 0x100 from 0xf000 to 0xf600, so each type
		 * owns one block of 256 values.
		 */
		public final int value;

		/**
		 * The parameter is named index, but it holds the whole base value. The base is stored
		 * unchanged.
		 */
		private DFBInputDeviceKeyType(int index) {
			value = index;
		}
	}

	/**
	 * Each value comes only from declaration order, as 0xf600 OR-ed with the ordinal. Inserting,
	 * removing or reordering any constant therefore shifts the value of every constant after it.
	 * Any stored or transmitted identifier values would then no longer match.
	 */
	enum DFBInputDeviceKeyIdentifier {
		/**
		 * Ordinal 0, so its value is the bare base 0xf600.
		 */
		DIKI_UNKNOWN,
		/**
		 * Letters A to Z take ordinals 1 to 26, which gives values 0xf601 to 0xf61A. These are
		 * unrelated to the ASCII-based values of the DIKS_ letter symbols.
		 */
		DIKI_A,
		DIKI_B,
		DIKI_C,
		DIKI_D,
		DIKI_E,
		DIKI_F,
		DIKI_G,
		DIKI_H,
		DIKI_I,
		DIKI_J,
		DIKI_K,
		DIKI_L,
		DIKI_M,
		DIKI_N,
		DIKI_O,
		DIKI_P,
		DIKI_Q,
		DIKI_R,
		DIKI_S,
		DIKI_T,
		DIKI_U,
		DIKI_V,
		DIKI_W,
		DIKI_X,
		DIKI_Y,
		DIKI_Z,
		/**
		 * The digits take ordinals 27 to 36, so DIKI_0 is 0xf61B and DIKI_9 is 0xf624. Digit
		 * identifiers cannot be turned into digits by subtracting a character code. Only the
		 * ordinal difference works, as DIKI_7.ordinal() - DIKI_0.ordinal() = 7.
		 */
		DIKI_0,
		DIKI_1,
		DIKI_2,
		DIKI_3,
		DIKI_4,
		DIKI_5,
		DIKI_6,
		DIKI_7,
		DIKI_8,
		DIKI_9,
		/**
		 * The F keys take ordinals 37 to 48, so DIKI_F1 is 0xf625 and DIKI_F12 is 0xf630. These
		 * differ from DIKS_F1 at 0xf101.
		 */
		DIKI_F1,
		DIKI_F2,
		DIKI_F3,
		DIKI_F4,
		DIKI_F5,
		DIKI_F6,
		DIKI_F7,
		DIKI_F8,
		DIKI_F9,
		DIKI_F10,
		DIKI_F11,
		DIKI_F12,
		/**
		 * The left and right modifier pairs start at ordinal 49, which is 0xf631. They are plain
		 * sequential numbers, not the single-bit indices used by the DIKS_ modifier symbols.
		 */
		DIKI_SHIFT_L,
		DIKI_SHIFT_R,
		DIKI_CONTROL_L,
		DIKI_CONTROL_R,
		DIKI_ALT_L,
		DIKI_ALT_R,
		DIKI_META_L,
		DIKI_META_R,
		DIKI_SUPER_L,
		DIKI_SUPER_R,
		DIKI_HYPER_L,
		DIKI_HYPER_R,
		/**
		 * The three lock identifiers take ordinals 61 to 63 (0xf63D to 0xf63F). They have no tie
		 * to the bit flags in DFBInputDeviceLockState.
		 */
		DIKI_CAPS_LOCK,
		DIKI_NUM_LOCK,
		DIKI_SCROLL_LOCK,
		DIKI_ESCAPE,
		/**
		 * Ordinal 65 gives 0xf641 for the left cursor key. The four arrows follow in the order
		 * left, right, up, down, the same order as the DIKS_CURSOR_ symbols.
		 */
		DIKI_LEFT,
		DIKI_RIGHT,
		DIKI_UP,
		DIKI_DOWN,
		DIKI_TAB,
		DIKI_ENTER,
		DIKI_SPACE,
		DIKI_BACKSPACE,
		DIKI_INSERT,
		DIKI_DELETE,
		DIKI_HOME,
		DIKI_END,
		DIKI_PAGE_UP,
		DIKI_PAGE_DOWN,
		DIKI_PRINT,
		DIKI_PAUSE,
		/**
		 * The punctuation block starts here at ordinal 81, which is 0xf651.
		 */
		DIKI_QUOTE_LEFT,
		DIKI_MINUS_SIGN,
		DIKI_EQUALS_SIGN,
		DIKI_BRACKET_LEFT,
		DIKI_BRACKET_RIGHT,
		DIKI_BACKSLASH,
		DIKI_SEMICOLON,
		DIKI_QUOTE_RIGHT,
		DIKI_COMMA,
		DIKI_PERIOD,
		DIKI_SLASH,
		DIKI_LESS_SIGN,
		/**
		 * The keypad block starts at ordinal 93 (0xf65D). DIKI_KP_0 lands at ordinal 107 (0xf66B),
		 * so keypad digit n has ordinal 107 + n.
		 */
		DIKI_KP_DIV,
		DIKI_KP_MULT,
		DIKI_KP_MINUS,
		DIKI_KP_PLUS,
		DIKI_KP_ENTER,
		DIKI_KP_SPACE,
		DIKI_KP_TAB,
		DIKI_KP_F1,
		DIKI_KP_F2,
		DIKI_KP_F3,
		DIKI_KP_F4,
		DIKI_KP_EQUAL,
		DIKI_KP_SEPARATOR,
		DIKI_KP_DECIMAL,
		DIKI_KP_0,
		DIKI_KP_1,
		DIKI_KP_2,
		DIKI_KP_3,
		DIKI_KP_4,
		DIKI_KP_5,
		DIKI_KP_6,
		DIKI_KP_7,
		DIKI_KP_8,
		DIKI_KP_9,
		/**
		 * Being last, its ordinal of 117 equals the number of constants declared before it, and
		 * its value is 0xf675. Adding a constant after it would break that equality.
		 */
		DIKI_KEYDEF_END;

		/**
		 * Computed once per constant in the constructor below and never reassigned.
		 */
		public final int value;

		/**
		 * Calling ordinal() inside the constructor works because the Enum superclass constructor
		 * sets the ordinal before this body runs. Reading DIKT_IDENTIFIER here makes
		 * DFBInputDeviceKeyType initialize first if it has not already.
		 */
		private DFBInputDeviceKeyIdentifier() {
			// OR works like addition only while the ordinal stays below 0x100. A 257th constant
			// would have ordinal 256, and 0xf600 | 0x100 = 0xf700 would leave the identifier
			// block.
			value = DFBInputDeviceKeyType.DIKT_IDENTIFIER.value | ordinal();
		}
	}

	/**
	 * Each value is a bit position from 0 to 6. DFBInputDeviceKeySymbol shifts 1 left by it to
	 * build one modifier bit per key.
	 */
	enum DFBInputDeviceModifierKeyIdentifier {
		/**
		 * Position 0, so DIKS_SHIFT becomes 0xf200 | (1 << 0) = 0xf201.
		 */
		DIMKI_SHIFT(0),
		/**
		 * Position 1, so DIKS_CONTROL becomes 0xf200 | 0x02 = 0xf202.
		 */
		DIMKI_CONTROL(1),
		DIMKI_ALT(2),
		/**
		 * Position 3, so DIKS_ALTGR becomes 0xf200 | 0x08 = 0xf208.
		 */
		DIMKI_ALTGR(3),
		DIMKI_META(4),
		DIMKI_SUPER(5),
		/**
		 * Position 6 is the highest one used. 1 << 6 = 0x40 gives DIKS_HYPER = 0xf240. Positions
		 * above 7 would no longer fit in the low byte of the modifier block.
		 */
		DIMKI_HYPER(6),

		/**
		 * DIMKI_FIRST and DIMKI_LAST are separate constants with their own ordinals that copy the
		 * values 0 and 6. values() therefore lists positions 0 and 6 twice. A loop over positions
		 * should run from DIMKI_FIRST.value to DIMKI_LAST.value inclusive, which is seven steps,
		 * rather than over values(). Both must stay after SHIFT and HYPER, whose already-built
		 * values they read.
		 */
		DIMKI_FIRST(DIMKI_SHIFT.value),
		DIMKI_LAST(DIMKI_HYPER.value);

		/**
		 * Holds the bit position unchanged. It is used as a shift count, not as a mask.
		 */
		public final int value;

		private DFBInputDeviceModifierKeyIdentifier(int index) {
			value = index;
		}
	}

	/**
	 * The constants are grouped by type, and each value is its type base OR-ed with a small index.
	 * Each group's indices stay below 0x100, so no two groups share a value. The only duplicate
	 * value is 0x0D, used by both DIKS_RETURN and DIKS_ENTER. The three translation arrays are
	 * static fields declared after all constants. Java initializes them only after every constant
	 * exists, so their elements are never null.
	 */
	enum DFBInputDeviceKeySymbol {
		/****
		unicode
		****/
		DIKS_NULL(DFBInputDeviceKeyType.DIKT_UNICODE, 0x00),
		/**
		 * The unicode group uses the base 0, so each value is the character's ASCII code.
		 * DIKS_BACKSPACE is 0x08, and DIKS_CAPITAL_A is 0x41, which is 'A'. Casting a printable
		 * symbol's value to char gives its character.
		 */
		DIKS_BACKSPACE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x08),
		DIKS_TAB(DFBInputDeviceKeyType.DIKT_UNICODE, 0x09),
		/**
		 * 0x0D is the carriage-return code. DIKS_ENTER below gets the same value.
		 */
		DIKS_RETURN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x0D),
		DIKS_CANCEL(DFBInputDeviceKeyType.DIKT_UNICODE, 0x18),
		DIKS_ESCAPE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x1B),
		DIKS_SPACE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x20),
		DIKS_EXCLAMATION_MARK(DFBInputDeviceKeyType.DIKT_UNICODE, 0x21),
		DIKS_QUOTATION(DFBInputDeviceKeyType.DIKT_UNICODE, 0x22),
		DIKS_NUMBER_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x23),
		DIKS_DOLLAR_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x24),
		DIKS_PERCENT_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x25),
		DIKS_AMPERSAND(DFBInputDeviceKeyType.DIKT_UNICODE, 0x26),
		DIKS_APOSTROPHE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x27),
		DIKS_PARENTHESIS_LEFT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x28),
		DIKS_PARENTHESIS_RIGHT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x29),
		DIKS_ASTERISK(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2A),
		DIKS_PLUS_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2B),
		DIKS_COMMA(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2C),
		DIKS_MINUS_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2D),
		DIKS_PERIOD(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2E),
		DIKS_SLASH(DFBInputDeviceKeyType.DIKT_UNICODE, 0x2F),
		/**
		 * The digits run from 0x30 to 0x39, so subtracting DIKS_0.value gives the digit: 0x37 -
		 * 0x30 = 7. All three translation tables map codes 0x00 to 0x09 to these symbols.
		 */
		DIKS_0(DFBInputDeviceKeyType.DIKT_UNICODE, 0x30),
		DIKS_1(DFBInputDeviceKeyType.DIKT_UNICODE, 0x31),
		DIKS_2(DFBInputDeviceKeyType.DIKT_UNICODE, 0x32),
		DIKS_3(DFBInputDeviceKeyType.DIKT_UNICODE, 0x33),
		DIKS_4(DFBInputDeviceKeyType.DIKT_UNICODE, 0x34),
		DIKS_5(DFBInputDeviceKeyType.DIKT_UNICODE, 0x35),
		DIKS_6(DFBInputDeviceKeyType.DIKT_UNICODE, 0x36),
		DIKS_7(DFBInputDeviceKeyType.DIKT_UNICODE, 0x37),
		DIKS_8(DFBInputDeviceKeyType.DIKT_UNICODE, 0x38),
		DIKS_9(DFBInputDeviceKeyType.DIKT_UNICODE, 0x39),
		DIKS_COLON(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3A),
		DIKS_SEMICOLON(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3B),
		DIKS_LESS_THAN_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3C),
		DIKS_EQUALS_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3D),
		DIKS_GREATER_THAN_SIGN(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3E),
		DIKS_QUESTION_MARK(DFBInputDeviceKeyType.DIKT_UNICODE, 0x3F),
		DIKS_AT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x40),
		/**
		 * The capitals run from 0x41 to 0x5A. Each small letter from 0x61 to 0x7A is its capital
		 * OR 0x20, as 0x41 | 0x20 = 0x61 for a.
		 */
		DIKS_CAPITAL_A(DFBInputDeviceKeyType.DIKT_UNICODE, 0x41),
		DIKS_CAPITAL_B(DFBInputDeviceKeyType.DIKT_UNICODE, 0x42),
		DIKS_CAPITAL_C(DFBInputDeviceKeyType.DIKT_UNICODE, 0x43),
		DIKS_CAPITAL_D(DFBInputDeviceKeyType.DIKT_UNICODE, 0x44),
		DIKS_CAPITAL_E(DFBInputDeviceKeyType.DIKT_UNICODE, 0x45),
		DIKS_CAPITAL_F(DFBInputDeviceKeyType.DIKT_UNICODE, 0x46),
		DIKS_CAPITAL_G(DFBInputDeviceKeyType.DIKT_UNICODE, 0x47),
		DIKS_CAPITAL_H(DFBInputDeviceKeyType.DIKT_UNICODE, 0x48),
		DIKS_CAPITAL_I(DFBInputDeviceKeyType.DIKT_UNICODE, 0x49),
		DIKS_CAPITAL_J(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4A),
		DIKS_CAPITAL_K(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4B),
		DIKS_CAPITAL_L(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4C),
		DIKS_CAPITAL_M(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4D),
		DIKS_CAPITAL_N(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4E),
		DIKS_CAPITAL_O(DFBInputDeviceKeyType.DIKT_UNICODE, 0x4F),
		DIKS_CAPITAL_P(DFBInputDeviceKeyType.DIKT_UNICODE, 0x50),
		DIKS_CAPITAL_Q(DFBInputDeviceKeyType.DIKT_UNICODE, 0x51),
		DIKS_CAPITAL_R(DFBInputDeviceKeyType.DIKT_UNICODE, 0x52),
		DIKS_CAPITAL_S(DFBInputDeviceKeyType.DIKT_UNICODE, 0x53),
		DIKS_CAPITAL_T(DFBInputDeviceKeyType.DIKT_UNICODE, 0x54),
		DIKS_CAPITAL_U(DFBInputDeviceKeyType.DIKT_UNICODE, 0x55),
		DIKS_CAPITAL_V(DFBInputDeviceKeyType.DIKT_UNICODE, 0x56),
		DIKS_CAPITAL_W(DFBInputDeviceKeyType.DIKT_UNICODE, 0x57),
		DIKS_CAPITAL_X(DFBInputDeviceKeyType.DIKT_UNICODE, 0x58),
		DIKS_CAPITAL_Y(DFBInputDeviceKeyType.DIKT_UNICODE, 0x59),
		DIKS_CAPITAL_Z(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5A),
		DIKS_SQUARE_BRACKET_LEFT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5B),
		DIKS_BACKSLASH(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5C),
		DIKS_SQUARE_BRACKET_RIGHT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5D),
		DIKS_CIRCUMFLEX_ACCENT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5E),
		DIKS_UNDERSCORE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x5F),
		DIKS_GRAVE_ACCENT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x60),
		/**
		 * The lower-case block starts here. Its values differ from the capitals only in bit 0x20.
		 */
		DIKS_SMALL_A(DFBInputDeviceKeyType.DIKT_UNICODE, 0x61),
		DIKS_SMALL_B(DFBInputDeviceKeyType.DIKT_UNICODE, 0x62),
		DIKS_SMALL_C(DFBInputDeviceKeyType.DIKT_UNICODE, 0x63),
		DIKS_SMALL_D(DFBInputDeviceKeyType.DIKT_UNICODE, 0x64),
		DIKS_SMALL_E(DFBInputDeviceKeyType.DIKT_UNICODE, 0x65),
		DIKS_SMALL_F(DFBInputDeviceKeyType.DIKT_UNICODE, 0x66),
		DIKS_SMALL_G(DFBInputDeviceKeyType.DIKT_UNICODE, 0x67),
		DIKS_SMALL_H(DFBInputDeviceKeyType.DIKT_UNICODE, 0x68),
		DIKS_SMALL_I(DFBInputDeviceKeyType.DIKT_UNICODE, 0x69),
		DIKS_SMALL_J(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6A),
		DIKS_SMALL_K(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6B),
		DIKS_SMALL_L(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6C),
		DIKS_SMALL_M(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6D),
		DIKS_SMALL_N(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6E),
		DIKS_SMALL_O(DFBInputDeviceKeyType.DIKT_UNICODE, 0x6F),
		DIKS_SMALL_P(DFBInputDeviceKeyType.DIKT_UNICODE, 0x70),
		DIKS_SMALL_Q(DFBInputDeviceKeyType.DIKT_UNICODE, 0x71),
		DIKS_SMALL_R(DFBInputDeviceKeyType.DIKT_UNICODE, 0x72),
		DIKS_SMALL_S(DFBInputDeviceKeyType.DIKT_UNICODE, 0x73),
		DIKS_SMALL_T(DFBInputDeviceKeyType.DIKT_UNICODE, 0x74),
		DIKS_SMALL_U(DFBInputDeviceKeyType.DIKT_UNICODE, 0x75),
		DIKS_SMALL_V(DFBInputDeviceKeyType.DIKT_UNICODE, 0x76),
		DIKS_SMALL_W(DFBInputDeviceKeyType.DIKT_UNICODE, 0x77),
		DIKS_SMALL_X(DFBInputDeviceKeyType.DIKT_UNICODE, 0x78),
		DIKS_SMALL_Y(DFBInputDeviceKeyType.DIKT_UNICODE, 0x79),
		DIKS_SMALL_Z(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7A),
		DIKS_CURLY_BRACKET_LEFT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7B),
		DIKS_VERTICAL_BAR(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7C),
		DIKS_CURLY_BRACKET_RIGHT(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7D),
		DIKS_TILDE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7E),
		/**
		 * 0x7F is the highest unicode value defined. No symbol exists for 0x80 to 0xFF, so
		 * getSymbol(0x80) returns null.
		 */
		DIKS_DELETE(DFBInputDeviceKeyType.DIKT_UNICODE, 0x7F),

		/**
		 * '\r' is 0x0D, the same value as DIKS_RETURN. The two constants are still distinct
		 * objects. Comparing them with == or equals reports them different, while comparing their
		 * value fields reports them equal. getSymbol(0x0D) always returns DIKS_RETURN, because it
		 * is declared earlier.
		 */
		DIKS_ENTER(DFBInputDeviceKeyType.DIKT_UNICODE, (int)('\r')),

		/****
		* special
		****/
		DIKS_CURSOR_LEFT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x00),
		/**
		 * The special group starts with DIKS_CURSOR_LEFT at 0xf000, so this constant is 0xf001.
		 * Indices here are consecutive from 0x00 to 0x67.
		 */
		DIKS_CURSOR_RIGHT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x01),
		DIKS_CURSOR_UP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x02),
		DIKS_CURSOR_DOWN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x03),
		DIKS_INSERT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x04),
		DIKS_HOME(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x05),
		DIKS_END(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x06),
		DIKS_PAGE_UP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x07),
		DIKS_PAGE_DOWN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x08),
		DIKS_PRINT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x09),
		DIKS_PAUSE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0A),

		/**
		 * 0xf00B is the symbol that all three translation tables use for their confirm slot, for
		 * example Rc5Sys0TranslateTable[0x57].
		 */
		DIKS_OK(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0B),
		DIKS_SELECT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0C),
		DIKS_GOTO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0D),
		DIKS_CLEAR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0E),
		DIKS_POWER(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x0F),
		DIKS_POWER2(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x10),
		DIKS_OPTION(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x11),
		DIKS_MENU(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x12),
		DIKS_HELP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x13),
		DIKS_INFO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x14),
		DIKS_TIME(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x15),
		DIKS_VENDOR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x16),
		DIKS_ARCHIVE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x17),
		DIKS_PROGRAM(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x18),
		DIKS_CHANNEL(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x19),
		DIKS_FAVORITES(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1A),
		DIKS_EPG(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1B),
		DIKS_PVR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1C),
		DIKS_MHP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1D),
		DIKS_LANGUAGE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1E),
		DIKS_TITLE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x1F),
		/**
		 * 0xf020 appears twice in Rc6TranslateTable, at codes 0x46 and 0x75.
		 */
		DIKS_SUBTITLE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x20),
		DIKS_ANGLE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x21),
		DIKS_ZOOM(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x22),
		DIKS_MODE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x23),
		DIKS_KEYBOARD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x24),
		DIKS_PC(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x25),
		DIKS_SCREEN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x26),
		DIKS_TV(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x27),
		DIKS_TV2(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x28),
		DIKS_VCR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x29),
		DIKS_VCR2(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2A),
		DIKS_SAT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2B),
		DIKS_SAT2(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2C),
		DIKS_CD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2D),
		DIKS_TAPE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2E),
		DIKS_RADIO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x2F),
		/**
		 * 0xf030 is used at code 0x3f in Rc5Sys0TranslateTable and Rc6TranslateTable, and also at
		 * 0x48 in Rc5Sys3TranslateTable.
		 */
		DIKS_TUNER(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x30),
		DIKS_PLAYER(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x31),
		DIKS_TEXT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x32),
		DIKS_DVD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x33),
		DIKS_AUX(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x34),
		DIKS_MP3(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x35),
		DIKS_PHONE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x36),
		DIKS_AUDIO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x37),
		DIKS_VIDEO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x38),
		DIKS_INTERNET(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x39),
		DIKS_MAIL(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3A),
		DIKS_NEWS(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3B),
		DIKS_DIRECTORY(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3C),
		DIKS_LIST(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3D),
		DIKS_CALCULATOR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3E),
		DIKS_MEMO(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x3F),
		DIKS_CALENDAR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x40),
		DIKS_EDITOR(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x41),
		DIKS_RED(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x42),
		DIKS_GREEN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x43),
		DIKS_YELLOW(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x44),
		DIKS_BLUE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x45),
		/**
		 * 0xf046 appears in Rc6TranslateTable at both 0x1e and 0x20, so the reverse mapping from
		 * symbol to code is not unique.
		 */
		DIKS_CHANNEL_UP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x46),
		DIKS_CHANNEL_DOWN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x47),
		DIKS_BACK(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x48),
		DIKS_FORWARD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x49),
		DIKS_FIRST(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4A),
		DIKS_LAST(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4B),
		DIKS_VOLUME_UP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4C),
		DIKS_VOLUME_DOWN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4D),
		DIKS_MUTE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4E),
		DIKS_AB(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x4F),
		/**
		 * 0xf050 is mapped from three Rc6TranslateTable codes (0x2c, 0x30 and 0xc1) and from 0x35
		 * in Rc5Sys0TranslateTable.
		 */
		DIKS_PLAYPAUSE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x50),
		DIKS_PLAY(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x51),
		DIKS_STOP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x52),
		DIKS_RESTART(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x53),
		DIKS_SLOW(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x54),
		DIKS_FAST(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x55),
		DIKS_RECORD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x56),
		DIKS_EJECT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x57),
		DIKS_SHUFFLE(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x58),
		DIKS_REWIND(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x59),
		DIKS_FASTFORWARD(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5A),
		DIKS_PREVIOUS(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5B),
		DIKS_NEXT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5C),
		DIKS_BEGIN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5D),
		DIKS_DIGITS(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5E),
		DIKS_TEEN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x5F),
		DIKS_TWEN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x60),
		DIKS_BREAK(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x61),
		DIKS_EXIT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x62),
		/**
		 * Index 0x63 gives 0xf063, the last non-diagonal special symbol.
		 */
		DIKS_SETUP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x63),
		/* diagonal cursor movement */
		DIKS_CURSOR_LEFT_UP(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x64),
		/**
		 * The diagonal cursor symbols use 0xf064 to 0xf067 and close the special group. Values
		 * from 0xf068 to 0xf100 have no symbol, so getSymbol returns null for them.
		 */
		DIKS_CURSOR_LEFT_DOWN(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x65),
		DIKS_CURSOR_UP_RIGHT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x66),
		DIKS_CURSOR_DOWN_RIGHT(DFBInputDeviceKeyType.DIKT_SPECIAL, 0x67),

		/****
		* function keys
		****/
		DIKS_F1(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x01),
		/**
		 * Function indices start at 1, not 0. DIKS_F1 is 0xf101, F2 is 0xf102 and F12 is 0xf10C,
		 * so Fn equals 0xf100 | n, and no symbol has the value 0xf100.
		 */
		DIKS_F2(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x02),
		DIKS_F3(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x03),
		DIKS_F4(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x04),
		DIKS_F5(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x05),
		DIKS_F6(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x06),
		DIKS_F7(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x07),
		DIKS_F8(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x08),
		DIKS_F9(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x09),
		DIKS_F10(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x0A),
		DIKS_F11(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x0B),
		DIKS_F12(DFBInputDeviceKeyType.DIKT_FUNCTION, 0x0C),

		/****
		* modifier keys
		****/
		DIKS_SHIFT(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_SHIFT.value)),
		/**
		 * Each modifier index is a single bit, 1 shifted left by its
		 * DFBInputDeviceModifierKeyIdentifier position. SHIFT, CONTROL, ALT, ALTGR, META, SUPER
		 * and HYPER come out as 0xf201, 0xf202, 0xf204, 0xf208, 0xf210, 0xf220 and 0xf240. A
		 * position of 8 would give 1 << 8 = 0x100 and land on 0xf300, which is DIKS_CAPS_LOCK.
		 */
		DIKS_CONTROL(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_CONTROL.value)),
		DIKS_ALT(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_ALT.value)),
		DIKS_ALTGR(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_ALTGR.value)),
		DIKS_META(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_META.value)),
		DIKS_SUPER(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_SUPER.value)),
		/**
		 * 1 << 6 = 0x40, so this constant is 0xf240. Bit 0x80 is the only low-byte bit left unused
		 * in the modifier block.
		 */
		DIKS_HYPER(DFBInputDeviceKeyType.DIKT_MODIFIER, (0x1 << DFBInputDeviceModifierKeyIdentifier.DIMKI_HYPER.value)),

		/****
		* lock keys
		****/
		DIKS_CAPS_LOCK(DFBInputDeviceKeyType.DIKT_LOCK, 0x00),
		/**
		 * The lock symbols use sequential indices, 0xf300 for caps, 0xf301 for num and 0xf302 for
		 * scroll. These do not match the bit flags of DFBInputDeviceLockState, where caps is 0x4
		 * and scroll is 0x1. Converting between the two needs an explicit mapping, not arithmetic.
		 */
		DIKS_NUM_LOCK(DFBInputDeviceKeyType.DIKT_LOCK, 0x01),
		DIKS_SCROLL_LOCK(DFBInputDeviceKeyType.DIKT_LOCK, 0x02),

		/****
		deadkeys
		****/
		DIKS_DEAD_ABOVEDOT(DFBInputDeviceKeyType.DIKT_DEAD, 0x00),
		/**
		 * The dead-key symbols run from 0xf400 to 0xf40F, with an index of 0x00 to 0x0F in
		 * declaration order.
		 */
		DIKS_DEAD_ABOVERING(DFBInputDeviceKeyType.DIKT_DEAD, 0x01),
		DIKS_DEAD_ACUTE(DFBInputDeviceKeyType.DIKT_DEAD, 0x02),
		DIKS_DEAD_BREVE(DFBInputDeviceKeyType.DIKT_DEAD, 0x03),
		DIKS_DEAD_CARON(DFBInputDeviceKeyType.DIKT_DEAD, 0x04),
		DIKS_DEAD_CEDILLA(DFBInputDeviceKeyType.DIKT_DEAD, 0x05),
		DIKS_DEAD_CIRCUMFLEX(DFBInputDeviceKeyType.DIKT_DEAD, 0x06),
		DIKS_DEAD_DIAERESIS(DFBInputDeviceKeyType.DIKT_DEAD, 0x07),
		DIKS_DEAD_DOUBLEACUTE(DFBInputDeviceKeyType.DIKT_DEAD, 0x08),
		DIKS_DEAD_GRAVE(DFBInputDeviceKeyType.DIKT_DEAD, 0x09),
		DIKS_DEAD_IOTA(DFBInputDeviceKeyType.DIKT_DEAD, 0x0A),
		DIKS_DEAD_MACRON(DFBInputDeviceKeyType.DIKT_DEAD, 0x0B),
		DIKS_DEAD_OGONEK(DFBInputDeviceKeyType.DIKT_DEAD, 0x0C),
		DIKS_DEAD_SEMIVOICED_SOUND(DFBInputDeviceKeyType.DIKT_DEAD, 0x0D),
		DIKS_DEAD_TILDE(DFBInputDeviceKeyType.DIKT_DEAD, 0x0E),
		DIKS_DEAD_VOICED_SOUND(DFBInputDeviceKeyType.DIKT_DEAD, 0x0F),

		/****
		* custom symbols
		****/
		DIKS_CUSTOM0(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x00),
		/**
		 * Each custom index equals the number in its name, so DIKS_CUSTOMn is 0xf500 + n for n
		 * from 0 to 255. That fills the whole low byte of the block.
		 */
		DIKS_CUSTOM1(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x01),
		DIKS_CUSTOM2(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x02),
		DIKS_CUSTOM3(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x03),
		DIKS_CUSTOM4(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x04),
		DIKS_CUSTOM5(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x05),
		DIKS_CUSTOM6(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x06),
		DIKS_CUSTOM7(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x07),
		DIKS_CUSTOM8(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x08),
		DIKS_CUSTOM9(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x09),
		DIKS_CUSTOM10(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0A),
		DIKS_CUSTOM11(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0B),
		DIKS_CUSTOM12(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0C),
		DIKS_CUSTOM13(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0D),
		DIKS_CUSTOM14(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0E),
		DIKS_CUSTOM15(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x0F),
		DIKS_CUSTOM16(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x10),
		DIKS_CUSTOM17(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x11),
		DIKS_CUSTOM18(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x12),
		/**
		 * 0xf513 is the symbol Rc6TranslateTable returns for code 0xbe.
		 */
		DIKS_CUSTOM19(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x13),
		DIKS_CUSTOM20(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x14),
		DIKS_CUSTOM21(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x15),
		DIKS_CUSTOM22(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x16),
		DIKS_CUSTOM23(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x17),
		DIKS_CUSTOM24(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x18),
		DIKS_CUSTOM25(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x19),
		DIKS_CUSTOM26(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1A),
		DIKS_CUSTOM27(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1B),
		DIKS_CUSTOM28(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1C),
		DIKS_CUSTOM29(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1D),
		DIKS_CUSTOM30(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1E),
		/**
		 * 0xf51F is the symbol that fills most slots of all three translation tables. This
		 * includes slots whose inline notes name a button, so the symbol alone cannot tell those
		 * slots apart from unassigned ones.
		 */
		DIKS_CUSTOM31(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x1F),
		DIKS_CUSTOM32(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x20),
		/**
		 * 0xf521 appears in a few table slots (Rc5Sys0 at 0x47 and 0x49, Rc5Sys3 at 0x28 and 0x29,
		 * Rc6 at 0x8f, 0x91 and 0x92). These are the only slots besides DIKS_CUSTOM31 that share
		 * one custom symbol across tables.
		 */
		DIKS_CUSTOM33(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x21),
		DIKS_CUSTOM34(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x22),
		DIKS_CUSTOM35(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x23),
		DIKS_CUSTOM36(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x24),
		DIKS_CUSTOM37(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x25),
		DIKS_CUSTOM38(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x26),
		DIKS_CUSTOM39(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x27),
		DIKS_CUSTOM40(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x28),
		DIKS_CUSTOM41(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x29),
		DIKS_CUSTOM42(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2A),
		DIKS_CUSTOM43(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2B),
		DIKS_CUSTOM44(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2C),
		DIKS_CUSTOM45(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2D),
		DIKS_CUSTOM46(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2E),
		DIKS_CUSTOM47(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x2F),
		DIKS_CUSTOM48(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x30),
		DIKS_CUSTOM49(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x31),
		DIKS_CUSTOM50(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x32),
		DIKS_CUSTOM51(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x33),
		DIKS_CUSTOM52(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x34),
		DIKS_CUSTOM53(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x35),
		DIKS_CUSTOM54(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x36),
		DIKS_CUSTOM55(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x37),
		DIKS_CUSTOM56(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x38),
		DIKS_CUSTOM57(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x39),
		/**
		 * 0xf53A is the symbol Rc6TranslateTable returns for code 0x90.
		 */
		DIKS_CUSTOM58(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3A),
		DIKS_CUSTOM59(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3B),
		DIKS_CUSTOM60(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3C),
		DIKS_CUSTOM61(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3D),
		DIKS_CUSTOM62(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3E),
		DIKS_CUSTOM63(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x3F),
		DIKS_CUSTOM64(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x40),
		DIKS_CUSTOM65(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x41),
		DIKS_CUSTOM66(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x42),
		DIKS_CUSTOM67(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x43),
		DIKS_CUSTOM68(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x44),
		DIKS_CUSTOM69(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x45),
		DIKS_CUSTOM70(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x46),
		DIKS_CUSTOM71(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x47),
		DIKS_CUSTOM72(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x48),
		DIKS_CUSTOM73(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x49),
		DIKS_CUSTOM74(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4A),
		DIKS_CUSTOM75(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4B),
		DIKS_CUSTOM76(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4C),
		DIKS_CUSTOM77(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4D),
		DIKS_CUSTOM78(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4E),
		DIKS_CUSTOM79(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x4F),
		DIKS_CUSTOM80(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x50),
		DIKS_CUSTOM81(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x51),
		DIKS_CUSTOM82(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x52),
		DIKS_CUSTOM83(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x53),
		DIKS_CUSTOM84(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x54),
		DIKS_CUSTOM85(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x55),
		DIKS_CUSTOM86(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x56),
		DIKS_CUSTOM87(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x57),
		DIKS_CUSTOM88(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x58),
		DIKS_CUSTOM89(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x59),
		DIKS_CUSTOM90(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5A),
		DIKS_CUSTOM91(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5B),
		DIKS_CUSTOM92(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5C),
		DIKS_CUSTOM93(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5D),
		/**
		 * 0xf55E is the symbol Rc6TranslateTable returns for code 0xc3.
		 */
		DIKS_CUSTOM94(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5E),
		DIKS_CUSTOM95(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x5F),
		DIKS_CUSTOM96(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x60),
		DIKS_CUSTOM97(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x61),
		DIKS_CUSTOM98(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x62),
		DIKS_CUSTOM99(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x63),
		DIKS_CUSTOM100(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x64),
		DIKS_CUSTOM101(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x65),
		DIKS_CUSTOM102(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x66),
		DIKS_CUSTOM103(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x67),
		DIKS_CUSTOM104(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x68),
		DIKS_CUSTOM105(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x69),
		DIKS_CUSTOM106(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6A),
		DIKS_CUSTOM107(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6B),
		DIKS_CUSTOM108(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6C),
		DIKS_CUSTOM109(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6D),
		/**
		 * 0xf56E is the symbol Rc6TranslateTable returns for code 0xba.
		 */
		DIKS_CUSTOM110(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6E),
		DIKS_CUSTOM111(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x6F),
		DIKS_CUSTOM112(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x70),
		DIKS_CUSTOM113(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x71),
		DIKS_CUSTOM114(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x72),
		DIKS_CUSTOM115(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x73),
		DIKS_CUSTOM116(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x74),
		DIKS_CUSTOM117(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x75),
		DIKS_CUSTOM118(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x76),
		DIKS_CUSTOM119(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x77),
		DIKS_CUSTOM120(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x78),
		DIKS_CUSTOM121(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x79),
		DIKS_CUSTOM122(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7A),
		DIKS_CUSTOM123(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7B),
		DIKS_CUSTOM124(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7C),
		DIKS_CUSTOM125(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7D),
		DIKS_CUSTOM126(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7E),
		DIKS_CUSTOM127(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x7F),
		DIKS_CUSTOM128(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x80),
		DIKS_CUSTOM129(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x81),
		DIKS_CUSTOM130(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x82),
		DIKS_CUSTOM131(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x83),
		DIKS_CUSTOM132(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x84),
		DIKS_CUSTOM133(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x85),
		DIKS_CUSTOM134(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x86),
		DIKS_CUSTOM135(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x87),
		DIKS_CUSTOM136(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x88),
		DIKS_CUSTOM137(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x89),
		DIKS_CUSTOM138(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8A),
		DIKS_CUSTOM139(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8B),
		DIKS_CUSTOM140(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8C),
		DIKS_CUSTOM141(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8D),
		DIKS_CUSTOM142(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8E),
		DIKS_CUSTOM143(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x8F),
		DIKS_CUSTOM144(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x90),
		DIKS_CUSTOM145(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x91),
		DIKS_CUSTOM146(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x92),
		DIKS_CUSTOM147(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x93),
		DIKS_CUSTOM148(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x94),
		DIKS_CUSTOM149(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x95),
		DIKS_CUSTOM150(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x96),
		DIKS_CUSTOM151(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x97),
		DIKS_CUSTOM152(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x98),
		DIKS_CUSTOM153(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x99),
		DIKS_CUSTOM154(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9A),
		DIKS_CUSTOM155(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9B),
		DIKS_CUSTOM156(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9C),
		DIKS_CUSTOM157(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9D),
		DIKS_CUSTOM158(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9E),
		DIKS_CUSTOM159(DFBInputDeviceKeyType.DIKT_CUSTOM, 0x9F),
		DIKS_CUSTOM160(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA0),
		DIKS_CUSTOM161(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA1),
		DIKS_CUSTOM162(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA2),
		DIKS_CUSTOM163(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA3),
		DIKS_CUSTOM164(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA4),
		DIKS_CUSTOM165(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA5),
		DIKS_CUSTOM166(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA6),
		DIKS_CUSTOM167(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA7),
		DIKS_CUSTOM168(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA8),
		DIKS_CUSTOM169(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xA9),
		DIKS_CUSTOM170(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAA),
		DIKS_CUSTOM171(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAB),
		DIKS_CUSTOM172(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAC),
		DIKS_CUSTOM173(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAD),
		DIKS_CUSTOM174(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAE),
		DIKS_CUSTOM175(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xAF),
		DIKS_CUSTOM176(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB0),
		DIKS_CUSTOM177(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB1),
		DIKS_CUSTOM178(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB2),
		DIKS_CUSTOM179(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB3),
		DIKS_CUSTOM180(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB4),
		DIKS_CUSTOM181(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB5),
		DIKS_CUSTOM182(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB6),
		DIKS_CUSTOM183(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB7),
		DIKS_CUSTOM184(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB8),
		DIKS_CUSTOM185(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xB9),
		DIKS_CUSTOM186(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBA),
		DIKS_CUSTOM187(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBB),
		DIKS_CUSTOM188(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBC),
		DIKS_CUSTOM189(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBD),
		DIKS_CUSTOM190(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBE),
		DIKS_CUSTOM191(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xBF),
		DIKS_CUSTOM192(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC0),
		DIKS_CUSTOM193(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC1),
		DIKS_CUSTOM194(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC2),
		DIKS_CUSTOM195(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC3),
		DIKS_CUSTOM196(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC4),
		DIKS_CUSTOM197(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC5),
		DIKS_CUSTOM198(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC6),
		DIKS_CUSTOM199(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC7),
		DIKS_CUSTOM200(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC8),
		DIKS_CUSTOM201(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xC9),
		DIKS_CUSTOM202(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCA),
		DIKS_CUSTOM203(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCB),
		DIKS_CUSTOM204(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCC),
		DIKS_CUSTOM205(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCD),
		DIKS_CUSTOM206(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCE),
		DIKS_CUSTOM207(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xCF),
		DIKS_CUSTOM208(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD0),
		DIKS_CUSTOM209(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD1),
		DIKS_CUSTOM210(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD2),
		DIKS_CUSTOM211(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD3),
		DIKS_CUSTOM212(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD4),
		DIKS_CUSTOM213(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD5),
		DIKS_CUSTOM214(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD6),
		DIKS_CUSTOM215(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD7),
		DIKS_CUSTOM216(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD8),
		DIKS_CUSTOM217(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xD9),
		DIKS_CUSTOM218(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDA),
		DIKS_CUSTOM219(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDB),
		DIKS_CUSTOM220(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDC),
		DIKS_CUSTOM221(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDD),
		DIKS_CUSTOM222(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDE),
		DIKS_CUSTOM223(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xDF),
		DIKS_CUSTOM224(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE0),
		DIKS_CUSTOM225(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE1),
		DIKS_CUSTOM226(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE2),
		DIKS_CUSTOM227(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE3),
		DIKS_CUSTOM228(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE4),
		DIKS_CUSTOM229(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE5),
		DIKS_CUSTOM230(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE6),
		DIKS_CUSTOM231(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE7),
		DIKS_CUSTOM232(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE8),
		DIKS_CUSTOM233(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xE9),
		DIKS_CUSTOM234(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xEA),
		DIKS_CUSTOM235(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xEB),
		DIKS_CUSTOM236(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xEC),
		DIKS_CUSTOM237(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xED),
		DIKS_CUSTOM238(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xEE),
		DIKS_CUSTOM239(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xEF),
		DIKS_CUSTOM240(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF0),
		DIKS_CUSTOM241(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF1),
		DIKS_CUSTOM242(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF2),
		DIKS_CUSTOM243(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF3),
		DIKS_CUSTOM244(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF4),
		DIKS_CUSTOM245(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF5),
		DIKS_CUSTOM246(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF6),
		DIKS_CUSTOM247(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF7),
		DIKS_CUSTOM248(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF8),
		DIKS_CUSTOM249(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xF9),
		DIKS_CUSTOM250(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFA),
		DIKS_CUSTOM251(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFB),
		DIKS_CUSTOM252(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFC),
		DIKS_CUSTOM253(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFD),
		DIKS_CUSTOM254(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFE),
		/**
		 * 0xf5FF is the last constant. The semicolon ends the constant list, and the static fields
		 * after it may refer to any constant above.
		 */
		DIKS_CUSTOM255(DFBInputDeviceKeyType.DIKT_CUSTOM, 0xFF);

		/**
		 * Set once in the constructor. It is the number that getSymbol compares and that the block
		 * examples above are computed from.
		 */
		public final int value;

		/**
		 * The base is read from keytype.value. The modifier constants also read
		 * DFBInputDeviceModifierKeyIdentifier values here, so both of those enums initialize
		 * before the first symbol is built.
		 */
		private DFBInputDeviceKeySymbol(DFBInputDeviceKeyType keytype, int index) {
			// OR equals addition here because every base has a zero low byte and every index
			// passed in is at most 0xFF. For example, DIKT_CUSTOM 0xf500 | 0x1F = 0xf51F for
			// DIKS_CUSTOM31.
			value = keytype.value | index;
		}

		/**
		 * Returns the first symbol with the given value, or null if none matches.
		 */
		public static final DFBInputDeviceKeySymbol getSymbol(int value) {
			// values() returns a fresh copy of the constant array on every call. Each lookup
			// therefore allocates an array and scans in declaration order, taking time linear in
			// the number of constants. The declaration order is what lets an earlier constant win
			// when values are duplicated.
			for (DFBInputDeviceKeySymbol symbol : values()) {
				// Matches by exact int equality with no masking. A value with extra high bits,
				// such as 0x1f000, matches nothing.
				if (value == symbol.value) {
					return symbol;
				}
			}
			// Reached for any value outside the defined blocks, such as 0x80 or 0xf068. Callers
			// must check for null before using the result.
			return null;
		}

		/**
		 * Each array is indexed directly by a command code, and the inline hex note on each entry
		 * gives its index. This table and Rc5Sys3TranslateTable have 128 slots (0x00 to 0x7F), and
		 * Rc6TranslateTable has 256 (0x00 to 0xFF). A code outside that range throws
		 * ArrayIndexOutOfBoundsException, since nothing here masks or bounds-checks it. For
		 * example, Rc5Sys0TranslateTable[0x57] and Rc6TranslateTable[0x5c] both give DIKS_OK.
		 */
		public final static DFBInputDeviceKeySymbol[] Rc5Sys0TranslateTable = new DFBInputDeviceKeySymbol[] {
			DIKS_0,              // 00
			DIKS_1,              // 01
			DIKS_2,              // 02
			DIKS_3,              // 03
			DIKS_4,              // 04
			DIKS_5,              // 05
			DIKS_6,              // 06
			DIKS_7,              // 07
			DIKS_8,              // 08
			DIKS_9,              // 09
			DIKS_CUSTOM31,        // 0a - 10+ switch
			DIKS_CUSTOM31,        // 0b - 10+ switch
			DIKS_POWER,         // 0c
			DIKS_MUTE,          // 0d
			DIKS_CUSTOM31,        // 0e - TV/Radio
			DIKS_INFO,          // 0f
			DIKS_VOLUME_UP,     // 10
			DIKS_VOLUME_DOWN,   // 11
			DIKS_CUSTOM31,        // 12 - bright+
			DIKS_CUSTOM31,        // 13 - bright-
			DIKS_CUSTOM31,        // 14 - equalizer (osd)
			DIKS_CUSTOM31,        // 15 - backward end
			DIKS_CUSTOM31,        // 16 - forward end
			DIKS_CUSTOM31,        // 17 - pip small
			DIKS_CUSTOM31,        // 18 - pip switch pos/size
			DIKS_CUSTOM31,        // 19 - pip move
			DIKS_CUSTOM31,        // 1a - TV source
			DIKS_CUSTOM31,        // 1b
			DIKS_CUSTOM31,        // 1c
			DIKS_CUSTOM31,        // 1d
			DIKS_CUSTOM31,        // 1e
			DIKS_CUSTOM31,        // 1f
			DIKS_CHANNEL_UP,    // 20
			DIKS_CHANNEL_DOWN,  // 21
			DIKS_PREVIOUS,      // 22
			DIKS_CUSTOM31,        // 23
			DIKS_CUSTOM31,        // 24
			DIKS_CUSTOM31,        // 25
			DIKS_CUSTOM31,        // 26
			DIKS_CUSTOM31,        // 27
			DIKS_CUSTOM31,        // 28
			DIKS_CUSTOM31,        // 29
			DIKS_CUSTOM31,        // 2a
			DIKS_CUSTOM31,        // 2b
			DIKS_CUSTOM31,        // 2c
			DIKS_CUSTOM31,        // 2d
			DIKS_CUSTOM31,        // 2e
			DIKS_CUSTOM31,        // 2f
			DIKS_CUSTOM31,        // 30
			DIKS_CUSTOM31,        // 31
			DIKS_REWIND,       // 32 - backward
			DIKS_CUSTOM31,        // 33 - stepb
			DIKS_FASTFORWARD,  // 34 - forward
			DIKS_PLAYPAUSE,    // 35 - play/pause
			DIKS_STOP,         // 36
			DIKS_RECORD,       // 37
			DIKS_NEXT,         // 38
			DIKS_F2,              // 39
			DIKS_SUBTITLE,     // 3a
			DIKS_CUSTOM31,        // 3b
			DIKS_TEXT,         // 3c
			DIKS_POWER2,       // 3d
			DIKS_CUSTOM31,        // 3e
			DIKS_TUNER,        // 3f
			DIKS_CUSTOM31,        // 40
			DIKS_CUSTOM31,        // 41
			DIKS_CUSTOM31,        // 42
			DIKS_CUSTOM31,        // 43
			DIKS_CUSTOM31,        // 44
			DIKS_CUSTOM31,        // 45
			DIKS_CUSTOM31,        // 46
			DIKS_CUSTOM33,        // 47
			DIKS_CUSTOM31,        // 48
			DIKS_CUSTOM33,        // 49
			DIKS_CUSTOM31,        // 4a - mail
			DIKS_CUSTOM31,        // 4b
			DIKS_CUSTOM31,        // 4c
			DIKS_CUSTOM31,        // 4d
			DIKS_CUSTOM31,        // 4e - screen
			DIKS_CUSTOM31,        // 4f
			DIKS_CURSOR_UP,     // 50
			DIKS_CURSOR_DOWN,   // 51
			DIKS_MENU,          // 52
			DIKS_CUSTOM31,        // 53 - Rc5Sys0 key (Wide screen switching)
			DIKS_CUSTOM31,        // 54
			DIKS_CURSOR_LEFT,   // 55
			DIKS_CURSOR_RIGHT,  // 56
			DIKS_OK,            // 57
			DIKS_MODE,          // 58
			DIKS_CUSTOM31,        // 59
			DIKS_CUSTOM31,        // 5a
			DIKS_CUSTOM31,        // 5b
			DIKS_CUSTOM31,        // 5c
			DIKS_CUSTOM31,        // 5d
			DIKS_CUSTOM31,        // 5e
			DIKS_CUSTOM31,        // 5f
			DIKS_CUSTOM31,        // 60
			DIKS_CUSTOM31,        // 61
			DIKS_CUSTOM31,        // 62
			DIKS_CUSTOM31,        // 63
			DIKS_CUSTOM31,        // 64
			DIKS_CUSTOM31,        // 65
			DIKS_CUSTOM31,        // 66
			DIKS_CUSTOM31,        // 67
			DIKS_CUSTOM31,        // 68
			DIKS_CUSTOM31,        // 69
			DIKS_CUSTOM31,        // 6a
			DIKS_RED,          // 6b
			DIKS_GREEN,        // 6c
			DIKS_YELLOW,       // 6d
			DIKS_BLUE,         // 6e
			DIKS_CUSTOM31,        // 6f
			DIKS_CUSTOM31,        // 70
			DIKS_CUSTOM31,        // 71
			DIKS_CUSTOM31,        // 72
			DIKS_CUSTOM31,        // 73
			DIKS_CUSTOM31,        // 74
			DIKS_CUSTOM31,        // 75
			DIKS_CUSTOM31,        // 76
			DIKS_CUSTOM31,        // 77
			DIKS_CUSTOM31,        // 78
			DIKS_CUSTOM31,        // 79
			DIKS_CUSTOM31,        // 7a
			DIKS_CUSTOM31,        // 7b
			DIKS_CUSTOM31,        // 7c
			DIKS_CUSTOM31,        // 7d
			DIKS_ZOOM,         // 7e - zoom
			DIKS_CUSTOM31         // 7f - wide (easy nav)
		};

		/**
		 * PhilipsSys3 command table.
		 */
		public final static DFBInputDeviceKeySymbol[] Rc5Sys3TranslateTable = new DFBInputDeviceKeySymbol[] {
			DIKS_CUSTOM31,        // 00
			/* TV1 */
			DIKS_CUSTOM31,        // 01
			DIKS_CUSTOM31,        // 02
			DIKS_CUSTOM31,        // 03
			DIKS_F1,              // 04
			DIKS_F12,             // 05
			DIKS_F6,              // 06
			DIKS_F7,              // 07
			DIKS_F8,              // 08
			DIKS_CUSTOM31,        // 09
			DIKS_CUSTOM31,        // 0a
			DIKS_CUSTOM31,        // 0b
			DIKS_CUSTOM31,        // 0c
			DIKS_CUSTOM31,        // 0d - bookmark lock
			DIKS_CUSTOM31,        // 0e
			DIKS_CUSTOM31,        // 0f - sound stereo mix
			DIKS_CUSTOM31,        // 10
			DIKS_CUSTOM31,        // 11
			DIKS_CUSTOM31,        // 12 - source 1
			DIKS_CUSTOM31,        // 13 - source 2
			DIKS_CUSTOM31,        // 14 - reveal (puzzle key press?)
			DIKS_CUSTOM31,        // 15 - swap
			DIKS_CUSTOM31,        // 16
			DIKS_CUSTOM31,        // 17
			DIKS_CUSTOM31,        // 18
			DIKS_CUSTOM31,        // 19
			DIKS_CUSTOM31,        // 1a
			DIKS_CUSTOM31,        // 1b
			DIKS_CUSTOM31,        // 1c
			DIKS_CUSTOM31,        // 1d
			DIKS_CUSTOM31,        // 1e
			DIKS_CUSTOM31,        // 1f
			DIKS_CUSTOM31,        // 20
			DIKS_CUSTOM31,        // 21
			DIKS_CUSTOM31,        // 22
			DIKS_CUSTOM31,        // 23
			DIKS_CUSTOM31,        // 24
			DIKS_CUSTOM31,        // 25
			DIKS_CUSTOM31,        // 26
			DIKS_CUSTOM31,        // 27
			DIKS_CUSTOM33,        // 28
			DIKS_CUSTOM33,        // 29
			DIKS_CUSTOM31,        // 2a
			DIKS_CUSTOM31,        // 2b
			DIKS_EPG,          // 2c
			DIKS_CUSTOM31,        // 2d
			DIKS_CUSTOM31,        // 2e
			DIKS_CUSTOM31,        // 2f
			DIKS_CUSTOM31,        // 30
			DIKS_CUSTOM31,        // 31
			DIKS_CUSTOM31,        // 32
			DIKS_CUSTOM31,        // 33
			DIKS_CUSTOM31,        // 34
			DIKS_CUSTOM31,        // 35
			DIKS_CUSTOM31,        // 36
			DIKS_CUSTOM31,        // 37
			DIKS_F3,              // 38
			DIKS_F4,              // 39
			DIKS_F12,             // 3a
			DIKS_CUSTOM31,        // 3b
			DIKS_CUSTOM31,        // 3c
			DIKS_CUSTOM31,        // 3d
			DIKS_CUSTOM31,        // 3e
			DIKS_CUSTOM31,        // 3f
			DIKS_CUSTOM31,        // 40
			DIKS_CUSTOM31,        // 41
			DIKS_CUSTOM31,        // 42
			DIKS_CUSTOM31,        // 43
			DIKS_CUSTOM31,        // 44
			DIKS_CUSTOM31,        // 45
			DIKS_CUSTOM31,        // 46
			DIKS_CUSTOM31,        // 47
			DIKS_TUNER,        // 48 - tv source
			DIKS_CUSTOM31,        // 49
			DIKS_CUSTOM31,        // 4a
			DIKS_CUSTOM31,        // 4b
			DIKS_CUSTOM31,        // 4c
			DIKS_CUSTOM31,        // 4d
			DIKS_CUSTOM31,        // 4e
			DIKS_CUSTOM31,        // 4f
			DIKS_CUSTOM31,        // 50
			DIKS_CUSTOM31,        // 51
			DIKS_CUSTOM31,        // 52
			DIKS_CUSTOM31,        // 53
			DIKS_CUSTOM31,        // 54
			DIKS_CUSTOM31,        // 55
			DIKS_CUSTOM31,        // 56
			DIKS_CUSTOM31,        // 57
			DIKS_CUSTOM31,        // 58
			DIKS_CUSTOM31,        // 59
			DIKS_CUSTOM31,        // 5a
			DIKS_CUSTOM31,        // 5b
			DIKS_CUSTOM31,        // 5c
			DIKS_CUSTOM31,        // 5d
			DIKS_CUSTOM31,        // 5e
			DIKS_CUSTOM31,        // 5f
			DIKS_CUSTOM31,        // 60
			DIKS_CUSTOM31,        // 61
			DIKS_CUSTOM31,        // 62
			DIKS_CUSTOM31,        // 63
			DIKS_CUSTOM31,        // 64
			DIKS_CUSTOM31,        // 65
			DIKS_CUSTOM31,        // 66
			DIKS_CUSTOM31,        // 67
			DIKS_CUSTOM31,        // 68
			DIKS_CUSTOM31,        // 69
			DIKS_CUSTOM31,        // 6a
			DIKS_CUSTOM31,        // 6b
			DIKS_CUSTOM31,        // 6c
			DIKS_CUSTOM31,        // 6d
			DIKS_CUSTOM31,        // 6e
			DIKS_CUSTOM31,        // 6f
			DIKS_CUSTOM31,        // 70
			DIKS_CUSTOM31,        // 71
			DIKS_CUSTOM31,        // 72
			DIKS_CUSTOM31,        // 73
			DIKS_CUSTOM31,        // 74
			DIKS_CUSTOM31,        // 75
			DIKS_CUSTOM31,        // 76
			DIKS_CUSTOM31,        // 77
			DIKS_CUSTOM31,        // 78
			DIKS_CUSTOM31,        // 79
			DIKS_CUSTOM31,        // 7a
			DIKS_F5,              // 7b
			DIKS_CUSTOM31,        // 7c
			DIKS_CUSTOM31,        // 7d
			DIKS_CUSTOM31,        // 7e
			DIKS_CUSTOM31         // 7f
		};

		/**
		 * Philips RC6 Specific remote key layout
		 **/
		public final static DFBInputDeviceKeySymbol[] Rc6TranslateTable = new DFBInputDeviceKeySymbol[] {
			DIKS_0,              // 00
			DIKS_1,              // 01
			DIKS_2,              // 02
			DIKS_3,              // 03
			DIKS_4,              // 04
			DIKS_5,              // 05
			DIKS_6,              // 06
			DIKS_7,              // 07
			DIKS_8,              // 08
			DIKS_9,              // 09
			DIKS_PREVIOUS,      // 0a
			DIKS_CUSTOM31,        // 0b - back/last
			DIKS_POWER,         // 0c
			DIKS_MUTE,          // 0d
			DIKS_CUSTOM31,        // 0e - TV mode/Radio mode
			DIKS_INFO,          // 0f
			DIKS_VOLUME_UP,     // 10
			DIKS_VOLUME_DOWN,   // 11
			DIKS_CUSTOM31,        // 12
			DIKS_CUSTOM31,        // 13
			DIKS_CUSTOM31,        // 14
			DIKS_CUSTOM31,        // 15
			DIKS_CUSTOM31,        // 16
			DIKS_CUSTOM31,        // 17
			DIKS_CUSTOM31,        // 18
			DIKS_CUSTOM31,        // 19
			DIKS_CUSTOM31,        // 1a
			DIKS_CUSTOM31,        // 1b
			DIKS_CUSTOM31,        // 1c
			DIKS_CUSTOM31,        // 1d
			DIKS_CHANNEL_UP,    // 1e
			DIKS_CHANNEL_DOWN,  // 1f
			DIKS_CHANNEL_UP,    // 20
			DIKS_CHANNEL_DOWN,  // 21
			DIKS_CUSTOM31,        // 22
			DIKS_CUSTOM31,        // 23
			DIKS_CUSTOM31,        // 24
			DIKS_CUSTOM31,        // 25
			DIKS_CUSTOM31,        // 26
			DIKS_CUSTOM31,        // 27
			DIKS_FASTFORWARD,  // 28
			DIKS_CUSTOM31,        // 29
			DIKS_CUSTOM31,        // 2a
			DIKS_REWIND,       // 2b
			DIKS_PLAYPAUSE,    // 2c - playpause
			DIKS_CUSTOM31,        // 2d
			DIKS_CUSTOM31,        // 2e
			DIKS_CUSTOM31,        // 2f
			DIKS_PLAYPAUSE,    // 30
			DIKS_STOP,         // 31
			DIKS_CUSTOM31,        // 32
			DIKS_CUSTOM31,        // 33
			DIKS_CUSTOM31,        // 34
			DIKS_CUSTOM31,        // 35
			DIKS_STOP,         // 36
			DIKS_RECORD,       // 37
			DIKS_NEXT,         // 38
			DIKS_CUSTOM31,        // 39
			DIKS_CUSTOM31,        // 3a
			DIKS_CUSTOM31,        // 3b
			DIKS_TEXT,         // 3c
			DIKS_POWER2,       // 3d
			DIKS_CUSTOM31,        // 3e
			DIKS_TUNER,        // 3f
			DIKS_OPTION,       // 40
			DIKS_CUSTOM31,        // 41
			DIKS_CUSTOM31,        // 42
			DIKS_CUSTOM31,        // 43
			DIKS_CUSTOM31,        // 44
			DIKS_CUSTOM31,        // 45
			DIKS_SUBTITLE,     // 46
			DIKS_CUSTOM31,        // 47
			DIKS_CUSTOM31,        // 48
			DIKS_CUSTOM31,        // 49
			DIKS_CUSTOM31,        // 4a
			DIKS_CUSTOM31,        // 4b
			DIKS_PAGE_DOWN,     // 4c
			DIKS_PAGE_UP,       // 4d
			DIKS_CUSTOM31,        // 4e
			DIKS_CUSTOM31,        // 4f
			DIKS_CUSTOM31,        // 50
			DIKS_CUSTOM31,        // 51
			DIKS_CUSTOM31,        // 52
			DIKS_CUSTOM31,        // 53
			DIKS_MENU,          // 54
			DIKS_CUSTOM31,        // 55
			DIKS_CUSTOM31,        // 56
			DIKS_CUSTOM31,        // 57
			DIKS_CURSOR_UP,     // 58
			DIKS_CURSOR_DOWN,   // 59
			DIKS_CURSOR_LEFT,   // 5a
			DIKS_CURSOR_RIGHT,  // 5b
			DIKS_OK,            // 5c
			DIKS_MODE,          // 5d source
			DIKS_CUSTOM31,        // 5e
			DIKS_CUSTOM31,        // 5f
			DIKS_CUSTOM31,        // 60
			DIKS_CUSTOM31,        // 61
			DIKS_CUSTOM31,        // 62
			DIKS_CUSTOM31,        // 63
			DIKS_CUSTOM31,        // 64
			DIKS_CUSTOM31,        // 65
			DIKS_CUSTOM31,        // 66
			DIKS_CUSTOM31,        // 67
			DIKS_CUSTOM31,        // 68
			DIKS_CUSTOM31,        // 69
			DIKS_CUSTOM31,        // 6a
			DIKS_CUSTOM31,        // 6b
			DIKS_CUSTOM31,        // 6c
			DIKS_RED,          // 6d
			DIKS_GREEN,        // 6e
			DIKS_YELLOW,       // 6f
			DIKS_BLUE,         // 70
			DIKS_CUSTOM31,        // 71
			DIKS_CUSTOM31,        // 72
			DIKS_CUSTOM31,        // 73
			DIKS_CUSTOM31,        // 74
			DIKS_SUBTITLE,     // 75
			DIKS_CUSTOM31,        // 76
			DIKS_CUSTOM31,        // 77
			DIKS_CUSTOM31,        // 78
			DIKS_CUSTOM31,        // 79
			DIKS_CUSTOM31,        // 7a
			DIKS_CUSTOM31,        // 7b
			DIKS_CUSTOM31,        // 7c
			DIKS_CUSTOM31,        // 7d
			DIKS_CUSTOM31,        // 7e
			DIKS_CUSTOM31,        // 7f
			DIKS_CUSTOM31,        // 80
			DIKS_CUSTOM31,        // 81
			DIKS_CUSTOM31,        // 82
			DIKS_CUSTOM31,        // 83
			DIKS_CUSTOM31,        // 84
			DIKS_CUSTOM31,        // 85
			DIKS_CUSTOM31,        // 86
			DIKS_CUSTOM31,        // 87
			DIKS_CUSTOM31,        // 88
			DIKS_CUSTOM31,        // 89
			DIKS_CUSTOM31,        // 8a
			DIKS_CUSTOM31,        // 8b
			DIKS_CUSTOM31,        // 8c
			DIKS_CUSTOM31,        // 8d
			DIKS_CUSTOM31,        // 8e
			DIKS_CUSTOM33,        // 8f
			DIKS_CUSTOM58,        // 90
			DIKS_CUSTOM33,        // 91
			DIKS_CUSTOM33,        // 92
			DIKS_CUSTOM31,        // 93
			DIKS_CUSTOM31,        // 94
			DIKS_CUSTOM31,        // 95
			DIKS_CUSTOM31,        // 96
			DIKS_CUSTOM31,        // 97
			DIKS_CUSTOM31,        // 98
			DIKS_CUSTOM31,        // 99
			DIKS_CUSTOM31,        // 9a
			DIKS_CUSTOM31,        // 9b
			DIKS_CUSTOM31,        // 9c
			DIKS_CUSTOM31,        // 9d
			DIKS_CUSTOM31,        // 9e
			DIKS_TUNER,        // 9f
			DIKS_CUSTOM31,        // a0
			DIKS_CUSTOM31,        // a1
			DIKS_CUSTOM31,        // a2
			DIKS_CUSTOM31,        // a3
			DIKS_CUSTOM31,        // a4
			DIKS_CUSTOM31,        // a5
			DIKS_CUSTOM31,        // a6
			DIKS_CUSTOM31,        // a7
			DIKS_CUSTOM31,        // a8
			DIKS_CUSTOM31,        // a9
			DIKS_CUSTOM31,        // aa
			DIKS_CUSTOM31,        // ab
			DIKS_CUSTOM31,        // ac
			DIKS_CUSTOM31,        // ad
			DIKS_CUSTOM31,        // ae
			DIKS_CUSTOM31,        // af
			DIKS_CUSTOM31,        // b0
			DIKS_CUSTOM31,        // b1
			DIKS_CUSTOM31,        // b2
			DIKS_CUSTOM31,        // b3
			DIKS_CUSTOM31,        // b4
			DIKS_CUSTOM31,        // b5
			DIKS_CUSTOM31,        // b6
			DIKS_CUSTOM31,        // b7
			DIKS_CUSTOM31,        // b8
			DIKS_CUSTOM31,        // b9
			DIKS_CUSTOM110,       // ba
			DIKS_CUSTOM31,        // bb
			DIKS_CUSTOM31,        // bc
			DIKS_CUSTOM31,        // bd
			DIKS_CUSTOM19,        // be
			DIKS_CUSTOM31,        // bf
			DIKS_CUSTOM31,        // c0
			DIKS_PLAYPAUSE,    // c1
			DIKS_CUSTOM31,        // c2
			DIKS_CUSTOM94,        // c3
			DIKS_CUSTOM31,        // c4
			DIKS_CUSTOM31,        // c5
			DIKS_CUSTOM31,        // c6
			DIKS_CUSTOM31,        // c7
			DIKS_CUSTOM31,        // c8
			DIKS_CUSTOM31,        // c9
			DIKS_CUSTOM31,        // ca
			DIKS_CUSTOM31,        // cb
			DIKS_EPG,          // cc
			DIKS_CUSTOM31,        // cd
			DIKS_CUSTOM31,        // ce
			DIKS_CUSTOM31,        // cf
			DIKS_CUSTOM31,        // d0
			DIKS_CUSTOM31,        // d1
			DIKS_CUSTOM31,        // d2
			DIKS_CUSTOM31,        // d3
			DIKS_CUSTOM31,        // d4
			DIKS_CUSTOM31,        // d5
			DIKS_CUSTOM31,        // d6
			DIKS_CUSTOM31,        // d7
			DIKS_CUSTOM31,        // d8
			DIKS_PERIOD,       // d9
			DIKS_CUSTOM31,        // da
			DIKS_CUSTOM31,        // db
			DIKS_CUSTOM31,        // dc
			DIKS_CUSTOM31,        // dd
			DIKS_CUSTOM31,        // de
			DIKS_CUSTOM31,        // df
			DIKS_CUSTOM31,        // e0
			DIKS_CUSTOM31,        // e1
			DIKS_CUSTOM31,        // e2
			DIKS_CUSTOM31,        // e3
			DIKS_CUSTOM31,        // e4
			DIKS_CUSTOM31,        // e5
			DIKS_CUSTOM31,        // e6
			DIKS_CUSTOM31,        // e7
			DIKS_CUSTOM31,        // e8
			DIKS_CUSTOM31,        // e9
			DIKS_CUSTOM31,        // ea
			DIKS_CUSTOM31,        // eb
			DIKS_CUSTOM31,        // ec
			DIKS_CUSTOM31,        // ed
			DIKS_CUSTOM31,        // ee
			DIKS_CUSTOM31,        // ef
			DIKS_CUSTOM31,        // f0
			DIKS_CUSTOM31,        // f1
			DIKS_CUSTOM31,        // f2
			DIKS_CUSTOM31,        // f3
			DIKS_CUSTOM31,        // f4
			DIKS_ZOOM,         // f5
			DIKS_CUSTOM31,        // f6
			DIKS_CUSTOM31,        // f7
			DIKS_CUSTOM31,        // f8
			DIKS_CUSTOM31,        // f9
			DIKS_CUSTOM31,        // fa
			DIKS_CUSTOM31,        // fb
			DIKS_CUSTOM31,        // fc
			DIKS_CUSTOM31,        // fd
			DIKS_CUSTOM31,        // fe
			DIKS_CUSTOM31         // ff
		};
	}

	/**
	 * Each constant is a distinct single bit, so any set of lock states combines into one int by
	 * OR. For example, num plus caps is 0x2 | 0x4 = 0x6. A flag is tested with (state &
	 * DILS_CAPS.value) != 0. No constant stands for zero or for a combination, so a combined state
	 * generally matches none of these constants.
	 */
	enum DFBInputDeviceLockState {
		/** Scroll lock state is activated.**/
		DILS_SCROLL(0x00000001),
		/** NumLock state is activated.**/
		DILS_NUM(0x00000002),
		/** Capslock state is activated. **/
		DILS_CAPS(0x00000004),
		;

		public final int value;

		/**
		 * Stores the flag bit exactly as given. The parameter name index does not mean an ordinal
		 * here.
		 */
		private DFBInputDeviceLockState(int index) {
			value = index;
		}

	}

}

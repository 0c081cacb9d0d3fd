/*
 * Declares integer token type constants that are compared with the types of tokens produced by the
 * ANTLR lexer. WHITESPACE, SL_COMMENT and ML_COMMENT are the only ones referenced in this code.
 * CloverDirectiveParser hides those three types so they travel as hidden tokens and scans the two
 * comment types for directives. SourceText checks whitespace and doc comments by the same values.
 */
package com.evbevex.clover.instr;

public interface TokenTypes {

    /**
     * Each TOKEN_TYPE_n constant equals n; the sequence has no entry for 2 and ends at 154.
     */
    int TOKEN_TYPE_1 = 1;

    int TOKEN_TYPE_3 = 3;

    int TOKEN_TYPE_4 = 4;

    int TOKEN_TYPE_5 = 5;

    int TOKEN_TYPE_6 = 6;

    int TOKEN_TYPE_7 = 7;

    int TOKEN_TYPE_8 = 8;

    int TOKEN_TYPE_9 = 9;

    int TOKEN_TYPE_10 = 10;

    int TOKEN_TYPE_11 = 11;

    int TOKEN_TYPE_12 = 12;

    int TOKEN_TYPE_13 = 13;

    int TOKEN_TYPE_14 = 14;

    int TOKEN_TYPE_15 = 15;

    int TOKEN_TYPE_16 = 16;

    int TOKEN_TYPE_17 = 17;

    int TOKEN_TYPE_18 = 18;

    int TOKEN_TYPE_19 = 19;

    int TOKEN_TYPE_20 = 20;

    int TOKEN_TYPE_21 = 21;

    int TOKEN_TYPE_22 = 22;

    int TOKEN_TYPE_23 = 23;

    int TOKEN_TYPE_24 = 24;

    int TOKEN_TYPE_25 = 25;

    int TOKEN_TYPE_26 = 26;

    int TOKEN_TYPE_27 = 27;

    int TOKEN_TYPE_28 = 28;

    int TOKEN_TYPE_29 = 29;

    int TOKEN_TYPE_30 = 30;

    int TOKEN_TYPE_31 = 31;

    int TOKEN_TYPE_32 = 32;

    int TOKEN_TYPE_33 = 33;

    int TOKEN_TYPE_34 = 34;

    int TOKEN_TYPE_35 = 35;

    int TOKEN_TYPE_36 = 36;

    int TOKEN_TYPE_37 = 37;

    int TOKEN_TYPE_38 = 38;

    int TOKEN_TYPE_39 = 39;

    int TOKEN_TYPE_40 = 40;

    int TOKEN_TYPE_41 = 41;

    int TOKEN_TYPE_42 = 42;

    int TOKEN_TYPE_43 = 43;

    int TOKEN_TYPE_44 = 44;

    int TOKEN_TYPE_45 = 45;

    int TOKEN_TYPE_46 = 46;

    int TOKEN_TYPE_47 = 47;

    int TOKEN_TYPE_48 = 48;

    int TOKEN_TYPE_49 = 49;

    int TOKEN_TYPE_50 = 50;

    int TOKEN_TYPE_51 = 51;

    int TOKEN_TYPE_52 = 52;

    int TOKEN_TYPE_53 = 53;

    int TOKEN_TYPE_54 = 54;

    int TOKEN_TYPE_55 = 55;

    int TOKEN_TYPE_56 = 56;

    int TOKEN_TYPE_57 = 57;

    int TOKEN_TYPE_58 = 58;

    int TOKEN_TYPE_59 = 59;

    int TOKEN_TYPE_60 = 60;

    int TOKEN_TYPE_61 = 61;

    int TOKEN_TYPE_62 = 62;

    int TOKEN_TYPE_63 = 63;

    int TOKEN_TYPE_64 = 64;

    int TOKEN_TYPE_65 = 65;

    int TOKEN_TYPE_66 = 66;

    int TOKEN_TYPE_67 = 67;

    int TOKEN_TYPE_68 = 68;

    int TOKEN_TYPE_69 = 69;

    int TOKEN_TYPE_70 = 70;

    int TOKEN_TYPE_71 = 71;

    int TOKEN_TYPE_72 = 72;

    int TOKEN_TYPE_73 = 73;

    int TOKEN_TYPE_74 = 74;

    int TOKEN_TYPE_75 = 75;

    int TOKEN_TYPE_76 = 76;

    int TOKEN_TYPE_77 = 77;

    int TOKEN_TYPE_78 = 78;

    int TOKEN_TYPE_79 = 79;

    int TOKEN_TYPE_80 = 80;

    int TOKEN_TYPE_81 = 81;

    int TOKEN_TYPE_82 = 82;

    int TOKEN_TYPE_83 = 83;

    int TOKEN_TYPE_84 = 84;

    int TOKEN_TYPE_85 = 85;

    int TOKEN_TYPE_86 = 86;

    int TOKEN_TYPE_87 = 87;

    int TOKEN_TYPE_88 = 88;

    int TOKEN_TYPE_89 = 89;

    int TOKEN_TYPE_90 = 90;

    int TOKEN_TYPE_91 = 91;

    int TOKEN_TYPE_92 = 92;

    int TOKEN_TYPE_93 = 93;

    int TOKEN_TYPE_94 = 94;

    int TOKEN_TYPE_95 = 95;

    int TOKEN_TYPE_96 = 96;

    int TOKEN_TYPE_97 = 97;

    int TOKEN_TYPE_98 = 98;

    int TOKEN_TYPE_99 = 99;

    int TOKEN_TYPE_100 = 100;

    int TOKEN_TYPE_101 = 101;

    int TOKEN_TYPE_102 = 102;

    int TOKEN_TYPE_103 = 103;

    int TOKEN_TYPE_104 = 104;

    int TOKEN_TYPE_105 = 105;

    int TOKEN_TYPE_106 = 106;

    int TOKEN_TYPE_107 = 107;

    int TOKEN_TYPE_108 = 108;

    int TOKEN_TYPE_109 = 109;

    int TOKEN_TYPE_110 = 110;

    int TOKEN_TYPE_111 = 111;

    int TOKEN_TYPE_112 = 112;

    int TOKEN_TYPE_113 = 113;

    int TOKEN_TYPE_114 = 114;

    int TOKEN_TYPE_115 = 115;

    int TOKEN_TYPE_116 = 116;

    int TOKEN_TYPE_117 = 117;

    int TOKEN_TYPE_118 = 118;

    int TOKEN_TYPE_119 = 119;

    int TOKEN_TYPE_120 = 120;

    int TOKEN_TYPE_121 = 121;

    int TOKEN_TYPE_122 = 122;

    int TOKEN_TYPE_123 = 123;

    int TOKEN_TYPE_124 = 124;

    int TOKEN_TYPE_125 = 125;

    int TOKEN_TYPE_126 = 126;

    int TOKEN_TYPE_127 = 127;

    int TOKEN_TYPE_128 = 128;

    int TOKEN_TYPE_129 = 129;

    int TOKEN_TYPE_130 = 130;

    int TOKEN_TYPE_131 = 131;

    int TOKEN_TYPE_132 = 132;

    int TOKEN_TYPE_133 = 133;

    int TOKEN_TYPE_134 = 134;

    int TOKEN_TYPE_135 = 135;

    int TOKEN_TYPE_136 = 136;

    int TOKEN_TYPE_137 = 137;

    int TOKEN_TYPE_138 = 138;

    int TOKEN_TYPE_139 = 139;

    int TOKEN_TYPE_140 = 140;

    int TOKEN_TYPE_141 = 141;

    int TOKEN_TYPE_142 = 142;

    int TOKEN_TYPE_143 = 143;

    int TOKEN_TYPE_144 = 144;

    int TOKEN_TYPE_145 = 145;

    /**
     * The three named types that follow are hidden by the parser's constructor using the literals
     * 147, 148 and 149. Renumbering them means updating those calls as well.
     */
    int TOKEN_TYPE_146 = 146;

    /** Whitespace. */
    int WHITESPACE = 147;

    /** Single-line comment (may contain Clover directive). */
    int SL_COMMENT = 148;

    /** Multi-line comment (may contain Clover directive). */
    int ML_COMMENT = 149;

    /**
     * Numbering resumes at 150 after the three named types, so the values stay contiguous with
     * them.
     */
    int TOKEN_TYPE_150 = 150;

    int TOKEN_TYPE_151 = 151;

    int TOKEN_TYPE_152 = 152;

    int TOKEN_TYPE_153 = 153;

    int TOKEN_TYPE_154 = 154;

}

/*
 * Splits a character stream into tokens of a small SQL-like language, one token per getNextToken
 * call. Fixed literals are matched by a chain of switch-based methods that starts at
 * jjMoveStringLiteralDfa0_0, and everything else is matched by jjMoveNfa_0, which simulates a
 * bitmask NFA over 218 numbered states. Both record the best match so far in jjmatchedKind and
 * jjmatchedPos. getNextToken then pushes back any characters read past that match and builds the
 * Token in jjFillToken. All scanning state is static, including the input stream, curChar, the
 * match record and the NFA buffers, so every instance shares it, and the stream must be installed
 * by the first constructor or by ReInit before scanning.
 */
package hmi.network.sql_lite;

public class SQLParserTokenManager implements SQLParserConstants {

    public static java.io.PrintStream debugStream = System.out;

    public static void setDebugStream(java.io.PrintStream ds) {
        debugStream = ds;
    }

    /**
     * Called when a partial fixed-literal match breaks off; pos is the last position that still
     * fit the literal. Bit n of active0 stands for kind n and bit n of active1 for kind 64+n, and
     * they mark the literals still possible. The method returns the NFA state to resume from, or
     * -1 for none. For the "stringAgg(" prefix (active1 bit 18, kind 82) it also records kind 64
     * so the characters already read can still form a token.
     */
    private static final int jjStopStringLiteralDfa_0(int pos, long active0,
                                                      long active1) {
        switch (pos) {

            case 0:

                // Kind 52 is the lone quote character; resuming at state 218 lets the NFA go on
                // reading it as the opening of a quoted string.
                if ((active0 & 0x10000000000000L) != 0L) {
                    return 218;
                }

                // At pos 0 only jjmatchedKind is written; jjmatchedPos keeps the 0 that
                // getNextToken stored before the scan began, which is the position wanted here.
                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    return 81;
                }

                // Kind 79 is "-", and state 0 is the state that can extend it into a number or
                // into a second dash.
                if ((active1 & 0x8000L) != 0L) {
                    return 0;
                }

                return -1;

            // Cases 1 to 8 differ only in the position stored. After pos+1 characters of
            // "stringAgg(" the prefix is recorded as kind 64 ending at pos, and the NFA resumes at
            // state 44, which can extend kind 64 further. Example: "str" followed by a character
            // that breaks the literal reaches case 2, so unless state 44 extends it, the token is
            // "str" with jjmatchedPos 2.
            case 1:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 1;
                    return 44;
                }

                return -1;

            case 2:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 2;
                    return 44;
                }

                return -1;

            case 3:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 3;
                    return 44;
                }

                return -1;

            case 4:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 4;
                    return 44;
                }

                return -1;

            case 5:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 5;
                    return 44;
                }

                return -1;

            case 6:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 6;
                    return 44;
                }

                return -1;

            case 7:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 7;
                    return 44;
                }

                return -1;

            case 8:

                if ((active1 & 0x40000L) != 0L) {
                    jjmatchedKind = 64;
                    jjmatchedPos = 8;
                    return 44;
                }

                return -1;

            // Callers pass at most 8, because jjMoveStringLiteralDfa9_0 falls back with pos 8 both
            // on a wrong tenth character and at end of input.
            default:
                return -1;
        }
    }

    /**
     * Picks a resume state from the broken literal, then runs the NFA from it with curChar at
     * position pos+1. A -1 state matches no case in jjMoveNfa_0, so no transition fires and the
     * NFA returns pos+2, leaving the match recorded earlier untouched.
     */
    private static final int jjStartNfa_0(int pos, long active0, long active1) {
        return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0, active1),
                pos + 1);
    }

    /**
     * Records kind as the match ending at pos and returns the number of characters consumed. A
     * one-character literal at pos 0 therefore returns 1, which equals jjmatchedPos+1, so
     * getNextToken pushes nothing back.
     */
    private static int jjStopAtPos(int pos, int kind) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;
        return pos + 1;
    }

    /**
     * Dispatches on the token's first character, which getNextToken has already placed in curChar.
     * Single-character literals finish at once, and their kind numbers line up with
     * jjstrLiteralImages; for example, character 40 "(" is kind 7. "<" and ">" record kinds 73 and
     * 74 as a fallback and look one character further. "s" may start "stringAgg(". Any other
     * character starts the NFA at state 3.
     */
    private static int jjMoveStringLiteralDfa0_0() {
        switch (curChar) {
            // A quote is recorded as kind 52, but the NFA keeps reading from state 218, so a
            // complete quoted string can replace it with kind 61 at a later position.
            case 34:
                return jjStartNfaWithStates_0(0, 52, 218);
            case 37:
                return jjStopAtPos(0, 80);
            case 39:
                return jjStopAtPos(0, 81);
            case 40:
                return jjStopAtPos(0, 7);
            case 41:
                return jjStopAtPos(0, 8);
            case 42:
                return jjStopAtPos(0, 48);
            case 43:
                return jjStopAtPos(0, 78);
            case 44:
                return jjStopAtPos(0, 72);
            // "-" works the same way. Kind 79 is the fallback, and state 0 can extend it into a
            // kind 10 number or a two-dash run that ends as kind 5.
            case 45:
                return jjStartNfaWithStates_0(0, 79, 0);
            case 46:
                return jjStopAtPos(0, 50);
            case 47:
                return jjStopAtPos(0, 49);
            case 59:
                return jjStopAtPos(0, 6);
            case 60:
                // 10240 sets active1 bits 11 and 13, the kinds 75 "<=" and 77 "<>" that may still
                // follow, and kind 73 stays if neither does. Example: for "<a",
                // jjMoveStringLiteralDfa1_0 reads "a", finds no case, and falls to the NFA with
                // state -1, which returns 2. getNextToken then backs up one character and returns
                // "<".
                jjmatchedKind = 73;
                return jjMoveStringLiteralDfa1_0(10240L);
            case 61:
                return jjStopAtPos(0, 9);
            case 62:
                // 4096 is active1 bit 12, kind 76 ">=".
                jjmatchedKind = 74;
                return jjMoveStringLiteralDfa1_0(4096L);
            case 63:
                return jjStopAtPos(0, 41);
            // 262144 is active1 bit 18, kind 82 "stringAgg(". No fallback kind is set here; if the
            // literal breaks off, jjStopStringLiteralDfa_0 supplies kind 64.
            case 115:
                return jjMoveStringLiteralDfa1_0(262144L);
            default:
                // State 3 is the NFA's general start state, and position 0 means curChar is the
                // token's first character.
                return jjMoveNfa_0(3, 0);
        }
    }

    /**
     * Reads the second character. An "=" completes "<=" or ">=" only if that operator's bit is
     * still in active1, so "<" then "=" gives kind 75 and ">" then "=" gives kind 76. A "t" moves
     * on toward "stringAgg(".
     */
    private static int jjMoveStringLiteralDfa1_0(long active1) {
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // The returned state is discarded; the call is made only for its side effect, which
            // records kind 64 when the pending literal is "stringAgg(". So an "s" at end of input
            // becomes a one-character kind 64 token, and the method returns 1 as the characters
            // consumed.
            jjStopStringLiteralDfa_0(0, 0L, active1);
            return 1;
        }
        switch (curChar) {
            case 61:
                // Bits 11 and 12 never arrive together, because each first character passes only
                // its own bits: "<" passes 11 and 13, and ">" passes 12.
                if ((active1 & 0x800L) != 0L)
                    return jjStopAtPos(1, 75);
                else if ((active1 & 0x1000L) != 0L)
                    return jjStopAtPos(1, 76);
                break;
            case 62:
                // Bit 13 is kind 77, so only "<" followed by ">" ends here.
                if ((active1 & 0x2000L) != 0L)
                    return jjStopAtPos(1, 77);
                break;
            case 116:
                return jjMoveStringLiteralDfa2_0(active1, 262144L);
            default:
                break;
        }
        // No literal continues, so the NFA takes over from whatever state the partial literal maps
        // to, with the second character at position 1.
        return jjStartNfa_0(0, 0L, active1);
    }

    /**
     * Methods 2 to 9 share one shape. Each narrows the live literals to those that also expect
     * this step, reads one more character, and moves forward only on the next character of
     * "stringAgg(". old1 is the set before narrowing, and it decides the fallback if nothing
     * survives.
     */
    private static int jjMoveStringLiteralDfa2_0(long old1, long active1) {
        // If the intersection is empty, no literal survives. Example: "<t" arrives with old1 10240
        // and active1 262144, which share no bit, so the NFA starts from
        // jjStopStringLiteralDfa_0(0, 0, 10240), which is -1, and the token stays "<" as kind 73.
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(0, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // At end of input after "st", this records kind 64 ending at position 1 and returns 2,
            // so getNextToken needs no backup and returns "st".
            jjStopStringLiteralDfa_0(1, 0L, active1);
            return 2;
        }
        switch (curChar) {
            case 114:
                return jjMoveStringLiteralDfa3_0(active1, 262144L);
            default:
                break;
        }
        // curChar is now the third character, at position 2. The fallback records the prefix "st"
        // through position 1, and the NFA tries to extend it from state 44 with this third
        // character.
        return jjStartNfa_0(1, 0L, active1);
    }

    /**
     * Same shape one step on. On a mismatch the fallback stores position 2, so the first three
     * characters stand as kind 64 unless the NFA extends them.
     */
    private static int jjMoveStringLiteralDfa3_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(1, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(2, 0L, active1);
            return 3;
        }
        switch (curChar) {
            case 105:
                return jjMoveStringLiteralDfa4_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(2, 0L, active1);
    }

    /**
     * The fifth character must be the next letter of "stringAgg("; otherwise the four characters
     * read before it fall back to kind 64 at position 3.
     */
    private static int jjMoveStringLiteralDfa4_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(2, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(3, 0L, active1);
            return 4;
        }
        switch (curChar) {
            case 110:
                return jjMoveStringLiteralDfa5_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(3, 0L, active1);
    }

    /**
     * The sixth step. The position passed to each fallback is always one less than the number of
     * characters already read, which keeps jjStopStringLiteralDfa_0's stored position on the last
     * character that matched.
     */
    private static int jjMoveStringLiteralDfa5_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(3, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(4, 0L, active1);
            return 5;
        }
        switch (curChar) {
            case 103:
                return jjMoveStringLiteralDfa6_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(4, 0L, active1);
    }

    /**
     * The seventh step tests a single exact character code, so only the exact spelling of
     * "stringAgg(", case included, goes down this path.
     */
    private static int jjMoveStringLiteralDfa6_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(4, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(5, 0L, active1);
            return 6;
        }
        switch (curChar) {
            // 65 is the uppercase letter in "stringAgg(". A lowercase one at this point fails the
            // literal, and the NFA decides what the text becomes.
            case 65:
                return jjMoveStringLiteralDfa7_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(5, 0L, active1);
    }

    /**
     * The eighth step. The return value on end of input, here 7, is the count of characters
     * consumed, and getNextToken compares it with jjmatchedPos+1 to decide whether to back up.
     */
    private static int jjMoveStringLiteralDfa7_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(5, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(6, 0L, active1);
            return 7;
        }
        switch (curChar) {
            case 103:
                return jjMoveStringLiteralDfa8_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(6, 0L, active1);
    }

    /**
     * The ninth step. A failure here still leaves the eight characters before it as a kind 64
     * token through position 7.
     */
    private static int jjMoveStringLiteralDfa8_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(6, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(7, 0L, active1);
            return 8;
        }
        switch (curChar) {
            case 103:
                return jjMoveStringLiteralDfa9_0(active1, 262144L);
            default:
                break;
        }
        return jjStartNfa_0(7, 0L, active1);
    }

    /**
     * The tenth character must be "(" to finish kind 82 at position 9, returning 10. Otherwise the
     * first nine characters fall back to kind 64 through case 8 of jjStopStringLiteralDfa_0.
     */
    private static int jjMoveStringLiteralDfa9_0(long old1, long active1) {
        if (((active1 &= old1)) == 0L)
            return jjStartNfa_0(7, 0L, old1);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(8, 0L, active1);
            return 9;
        }
        switch (curChar) {
            // The bit test repeats the check from the intersection above; with only kind 82 passed
            // along this chain it holds whenever this point is reached.
            case 40:
                if ((active1 & 0x40000L) != 0L)
                    return jjStopAtPos(9, 82);
                break;
            default:
                break;
        }
        return jjStartNfa_0(8, 0L, active1);
    }

    /**
     * Records kind at pos as a fallback, then reads the next character and runs the NFA from state
     * at position pos+1, so a longer match can replace the fallback.
     */
    private static int jjStartNfaWithStates_0(int pos, int kind, int state) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // At end of input the fallback stands. Example: a lone "-" as the last character
            // returns 1 and becomes a kind 79 token.
            return pos + 1;
        }
        return jjMoveNfa_0(state, pos + 1);
    }

    /**
     * Bit tables for characters at or above 128, read only by jjCanMove_0: jjbitVec0 is indexed by
     * the high byte and jjbitVec2 by the low byte.
     */
    static final long[] jjbitVec0 = {0xfffffffffffffffeL, 0xffffffffffffffffL,
            0xffffffffffffffffL, 0xffffffffffffffffL};
    static final long[] jjbitVec2 = {0x0L, 0x0L, 0xffffffffffffffffL,
            0xffffffffffffffffL};

    /**
     * Runs the NFA from startState, with curChar at position curPos, one character per round,
     * until no state survives or input ends, and returns the count of characters read. Within a
     * round each active state tests curChar and adds its follow states for the next round. Any
     * accepting state lowers kind, so the smallest kind number reached at a position wins.
     */
    private static int jjMoveNfa_0(int startState, int curPos) {
        // The states of the current round occupy jjstateSet[startsAt] up to jjstateSet[i-1]; at
        // the start that is only slot 0, holding startState.
        int startsAt = 0;
        // Follow states for the next round are written from index 218 upward, into the half not
        // being read.
        jjnewStateCnt = 218;
        int i = 1;
        jjstateSet[0] = startState;
        // 0x7fffffff means no accepting state has been reached in this round.
        int kind = 0x7fffffff;
        for (; ; ) {
            // jjround tags each state added in a round so jjCheckNAdd can skip duplicates. Before
            // the counter reaches the largest int, ReInitRounds resets every tag below the new
            // round value.
            if (++jjround == 0x7fffffff)
                ReInitRounds();
            // Three branches pick how curChar is tested against a state's 64-bit mask. Below 64,
            // bit curChar itself is tested. From 64 to 127, bit curChar-64 is tested. From 128 up,
            // jjCanMove_0 does a table lookup.
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    // States are taken from the top of the current range downward, and the loop
                    // ends when i reaches startsAt.
                    switch (jjstateSet[--i]) {
                        case 3:
                            // State 3 can start several kinds at once, so the two masks are tested
                            // separately. A character in both first sets kind 69 and then lowers
                            // it to 10, because the test "kind > 10" keeps the smaller number.
                            if ((0x3ff000000000000L & l) != 0L) {
                                if (kind > 69)
                                    kind = 69;
                                jjCheckNAddTwoStates(215, 216);
                            }
                            else if (curChar == 34)
                                jjCheckNAddTwoStates(34, 35);
                            else if (curChar == 45)
                                jjstateSet[jjnewStateCnt++] = 5;
                            if ((0x3fe000000000000L & l) != 0L) {
                                if (kind > 10)
                                    kind = 10;
                                jjCheckNAddTwoStates(6, 7);
                            }
                            else if (curChar == 48)
                            {
                                if (kind > 10)
                                    kind = 10;
                                jjCheckNAddTwoStates(11, 7);
                            }
                            else if (curChar == 45)
                                jjstateSet[jjnewStateCnt++] = 0;
                            break;
                        // Reached after a leading "-". A character in the mask begins a kind 10
                        // number, and a second "-" opens states 1 and 2.
                        case 0:
                            if ((0x3fe000000000000L & l) != 0L) {
                                if (kind > 10)
                                    kind = 10;
                                jjCheckNAddTwoStates(6, 7);
                            }
                            else if (curChar == 45)
                                jjCheckNAddTwoStates(1, 2);
                            break;
                        // State 1 loops over every character its mask allows, and state 2 ends the
                        // run as kind 5 on a character in its own mask. For characters at or above
                        // 64, state 1 re-adds both through jjAddStates(39, 40). Kind 5 has no bit
                        // in jjtoToken, so getNextToken drops the whole run.
                        case 1:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                jjCheckNAddTwoStates(1, 2);
                            break;
                        // Kind 5 is recorded at the position of the closing character, so that
                        // character is part of the dropped run.
                        case 2:
                            if ((0x2400L & l) != 0L && kind > 5)
                                kind = 5;
                            break;
                        case 4:
                            if (curChar == 45)
                                jjstateSet[jjnewStateCnt++] = 5;
                            break;
                        case 5:
                            if ((0x3fe000000000000L & l) == 0L)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(6, 7);
                            break;
                        // States 6, 9 and 11 each re-add themselves plus state 7. Every further
                        // character in their mask extends kind 10, and state 7 lets one more
                        // character in its own mask end the number as kind 10.
                        case 6:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(6, 7);
                            break;
                        case 9:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(9, 7);
                            break;
                        case 10:
                            if (curChar != 48)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(11, 7);
                            break;
                        // After a leading "0", state 11 uses a narrower mask than state 6. A
                        // character outside it ends the kind 10 match, though other live states
                        // such as 215 may carry the text further under another kind.
                        case 11:
                            if ((0xff000000000000L & l) == 0L)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(11, 7);
                            break;
                        case 33:
                            if (curChar == 34)
                                jjCheckNAddTwoStates(34, 35);
                            break;
                        // States 34 and 35 keep each other alive: 34 takes any character but a
                        // quote and re-adds both, and 35 accepts kind 61 on the closing quote.
                        // Example: for the quoted text ab, the opening quote is kind 52 at
                        // position 0 and the closing quote gives kind 61 at position 3; the later
                        // position wins.
                        case 34:
                            if ((0xfffffffbffffffffL & l) != 0L)
                                jjCheckNAddTwoStates(34, 35);
                            break;
                        case 35:
                            if (curChar == 34 && kind > 61)
                                kind = 61;
                            break;
                        // State 37 is pushed from state 3 on a letter, so a single letter followed
                        // by a quoted run ends as kind 62 instead of 61, through states 38 and 39.
                        case 37:
                            if (curChar == 34)
                                jjCheckNAddTwoStates(38, 39);
                            break;
                        case 38:
                            if ((0xfffffffbffffffffL & l) != 0L)
                                jjCheckNAddTwoStates(38, 39);
                            break;
                        case 39:
                            if (curChar == 34 && kind > 62)
                                kind = 62;
                            break;
                        // States 41 and 42 form a bracketed run. State 3 opens it on "[" (91),
                        // state 41 continues over characters its masks allow, and state 42 accepts
                        // kind 63 on "]" (93). Below 64, every character keeps the run going
                        // through jjAddStates(0, 1), which adds 41 and 42.
                        case 41:
                            jjAddStates(0, 1);
                            break;
                        // In this range state 44 extends kind 64 only on characters in its mask.
                        // State 81, where the "stringAgg(" fallback resumes, behaves the same
                        // here.
                        case 44:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 64)
                                kind = 64;
                            jjCheckNAdd(44);
                            break;
                        // State 46 re-adds itself directly, without the round check, and extends
                        // kind 71.
                        case 46:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 71)
                                kind = 71;
                            jjstateSet[jjnewStateCnt++] = 46;
                            break;
                        case 81:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 64)
                                kind = 64;
                            jjCheckNAdd(44);
                            break;
                        // States 95, 94 and 93 match "(", "*" and ")" in turn. They are reached
                        // from state 92 at the end of one keyword chain, so that word followed at
                        // once by "(*)" is accepted as kind 19.
                        case 93:
                            if (curChar == 41 && kind > 19)
                                kind = 19;
                            break;
                        case 94:
                            if (curChar == 42)
                                jjstateSet[jjnewStateCnt++] = 93;
                            break;
                        case 95:
                            if (curChar == 40)
                                jjstateSet[jjnewStateCnt++] = 94;
                            break;
                        case 214:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 69)
                                kind = 69;
                            jjCheckNAddTwoStates(215, 216);
                            break;
                        // States 215 to 217 build kinds 69 and 70. State 215 loops for kind 69,
                        // 216 waits for "." (46), and 217 accepts kind 70 and re-adds 216 and 217.
                        // A run, a ".", and another run therefore end as kind 70, and further "."
                        // groups keep extending it.
                        case 215:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 69)
                                kind = 69;
                            jjCheckNAdd(215);
                            break;
                        // Checked for every character, not only after kind 69 characters, because
                        // 217 re-adds 216 each time, which is what allows more than one "." group.
                        case 216:
                            if (curChar == 46)
                                jjCheckNAdd(217);
                            break;
                        case 217:
                            if ((0x3ff000000000000L & l) == 0L)
                                break;
                            if (kind > 70)
                                kind = 70;
                            jjCheckNAddTwoStates(216, 217);
                            break;
                        // State 218 is where the NFA resumes after an opening quote. A non-quote
                        // character starts the 34/35 run, and a second quote at once gives kind 61
                        // at position 1, so two adjacent quotes form a two-character kind 61
                        // token.
                        case 218:
                            if ((0xfffffffbffffffffL & l) != 0L)
                                jjCheckNAddTwoStates(34, 35);
                            else if (curChar == 34 && kind > 61)
                                kind = 61;
                            break;
                        default:
                            break;
                    }
                } while (i != startsAt);
            }
            else if (curChar < 128) {
                // In this range bit n stands for character 64+n. Most masks below set bits n and
                // n+32 together, which in ASCII are the upper and lower case of one letter, so
                // those keyword chains match either case.
                long l = 1L << (curChar & 077);
                do {
                    switch (jjstateSet[--i]) {
                        case 1:
                            jjAddStates(39, 40);
                            break;
                        // From state 3, a character in the first mask starts kind 64 at state 44,
                        // and "[" opens a bracketed run. The kind 71 test that follows is
                        // separate, so a character in both masks keeps states 44 and 46 alive, and
                        // kind 64 wins at any shared position as the smaller number.
                        case 3:
                            if ((0x7fffffe07fffffeL & l) != 0L) {
                                if (kind > 64)
                                    kind = 64;
                                jjCheckNAdd(44);
                            }
                            else if (curChar == 91)
                                jjCheckNAddTwoStates(41, 42);
                            // The else-if chain sends a first letter into its keyword chains.
                            // jjAddStates starts several chains that share that letter, and a
                            // direct store starts one, each at the chain's second state because
                            // the first letter is already matched here. Example: jjAddStates(2, 5)
                            // adds states 192, 195, 201 and 207 through jjnextStates.
                            if ((0x7e0000007eL & l) != 0L) {
                                if (kind > 71)
                                    kind = 71;
                                jjCheckNAdd(46);
                            } else if ((0x10000000100000L & l) != 0L)
                                jjAddStates(2, 5);
                            else if ((0x400000004000L & l) != 0L)
                                jjAddStates(6, 7);
                            else if ((0x20000000200000L & l) != 0L)
                                jjAddStates(8, 9);
                            else if ((0x80000000800000L & l) != 0L)
                                jjAddStates(10, 11);
                            else if ((0x20000000200L & l) != 0L)
                                jjAddStates(12, 18);
                            else if ((0x8000000080000L & l) != 0L)
                                jjAddStates(19, 20);
                            else if ((0x800000008000L & l) != 0L)
                                jjAddStates(21, 24);
                            else if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 29;
                            else if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 25;
                            else if ((0x40000000400L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 21;
                            else if ((0x40000000400000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 15;
                            else if ((0x100000001000000L & l) != 0L)
                                jjCheckNAdd(9);
                            // A second, independent else-if chain for another group of first
                            // letters. Being separate, it can start chains for the same character
                            // as the chain above.
                            if ((0x4000000040L & l) != 0L)
                                jjAddStates(25, 27);
                            else if ((0x1000000010L & l) != 0L)
                                jjAddStates(28, 29);
                            else if ((0x800000008L & l) != 0L)
                                jjAddStates(30, 32);
                            else if ((0x200000002L & l) != 0L)
                                jjAddStates(33, 38);
                            else if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 37;
                            else if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 13;
                            break;
                        // State 7 gives the number kinds one optional closing character, accepted
                        // as kind 10.
                        case 7:
                            if ((0x100000001000L & l) != 0L && kind > 10)
                                kind = 10;
                            break;
                        case 8:
                            if ((0x100000001000000L & l) != 0L)
                                jjCheckNAdd(9);
                            break;
                        case 9:
                            if ((0x7e0000007eL & l) == 0L)
                                break;
                            if (kind > 10)
                                kind = 10;
                            jjCheckNAddTwoStates(9, 7);
                            break;
                        // Each keyword chain is a row of states, one per letter: a state pushes
                        // the next when curChar is in its mask, and the last one sets the chain's
                        // kind. Example: states 14 to 19 cover a six-letter word; 14 pushes 15,
                        // and so on, and 19 sets kind 21 on the sixth letter.
                        case 12:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 13;
                            break;
                        case 13:
                            if ((0x200000002000000L & l) != 0L && kind > 16)
                                kind = 16;
                            break;
                        case 14:
                            if ((0x40000000400000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 15;
                            break;
                        case 15:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 16;
                            break;
                        case 16:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 17;
                            break;
                        case 17:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 18;
                            break;
                        case 18:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 19;
                            break;
                        // A keyword's kind is set on its last letter, at the same position where
                        // kind 64 is also live through state 44. The keyword wins there as the
                        // smaller number, but if more kind 64 characters follow, the later
                        // position replaces it, so a longer word is not split at the keyword.
                        case 19:
                            if ((0x8000000080000L & l) != 0L && kind > 21)
                                kind = 21;
                            break;
                        case 20:
                            if ((0x40000000400L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 21;
                            break;
                        case 21:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 22;
                            break;
                        case 22:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 23;
                            break;
                        case 23:
                            if ((0x400000004000L & l) != 0L && kind > 28)
                                kind = 28;
                            break;
                        case 24:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 25;
                            break;
                        case 25:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 26;
                            break;
                        case 26:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 27;
                            break;
                        case 27:
                            if ((0x10000000100000L & l) != 0L && kind > 29)
                                kind = 29;
                            break;
                        case 28:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 29;
                            break;
                        case 29:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 30;
                            break;
                        case 30:
                            if ((0x40000000400000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 31;
                            break;
                        case 31:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 32;
                            break;
                        case 32:
                            if ((0x10000000100000L & l) != 0L && kind > 51)
                                kind = 51;
                            break;
                        // Every character from 64 to 127 continues a quoted run; only the quote,
                        // which is below 64, can end it.
                        case 34:
                        case 218:
                            jjCheckNAddTwoStates(34, 35);
                            break;
                        case 36:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 37;
                            break;
                        case 38:
                            jjAddStates(41, 42);
                            break;
                        case 40:
                            if (curChar == 91)
                                jjCheckNAddTwoStates(41, 42);
                            break;
                        case 41:
                            if ((0xffffffffdfffffffL & l) != 0L)
                                jjCheckNAddTwoStates(41, 42);
                            break;
                        case 42:
                            if (curChar == 93 && kind > 63)
                                kind = 63;
                            break;
                        case 43:
                            if ((0x7fffffe07fffffeL & l) == 0L)
                                break;
                            if (kind > 64)
                                kind = 64;
                            jjCheckNAdd(44);
                            break;
                        // State 44's mask has a bit that state 3's kind 64 start mask lacks, so
                        // some characters may continue kind 64 but cannot begin it.
                        case 44:
                            if ((0x7fffffe87fffffeL & l) == 0L)
                                break;
                            if (kind > 64)
                                kind = 64;
                            jjCheckNAdd(44);
                            break;
                        case 45:
                            if ((0x7e0000007eL & l) == 0L)
                                break;
                            if (kind > 71)
                                kind = 71;
                            jjCheckNAdd(46);
                            break;
                        case 46:
                            if ((0x7e0000007eL & l) == 0L)
                                break;
                            if (kind > 71)
                                kind = 71;
                            jjCheckNAdd(46);
                            break;
                        case 47:
                            if ((0x200000002L & l) != 0L)
                                jjAddStates(33, 38);
                            break;
                        // State 48 ends a two-letter word and 49 starts a longer one.
                        // jjAddStates(33, 38) launches 48, 49, 51, 56, 58 and 60 together after
                        // one shared first letter, and each chain dies on its own at the first
                        // letter that does not fit.
                        case 48:
                            if ((0x8000000080000L & l) != 0L && kind > 14)
                                kind = 14;
                            break;
                        case 49:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 50;
                            break;
                        case 50:
                            if ((0x800000008L & l) != 0L && kind > 34)
                                kind = 34;
                            break;
                        case 51:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 52;
                            break;
                        case 52:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 53;
                            break;
                        case 53:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 54;
                            break;
                        case 54:
                            if ((0x40000000400000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 55;
                            break;
                        case 55:
                            if ((0x2000000020L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 56:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 57;
                            break;
                        case 57:
                            if ((0x100000001000L & l) != 0L && kind > 39)
                                kind = 39;
                            break;
                        case 58:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 59;
                            break;
                        case 59:
                            if ((0x1000000010L & l) != 0L && kind > 44)
                                kind = 44;
                            break;
                        case 60:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 61;
                            break;
                        case 61:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 62;
                            break;
                        case 62:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 63;
                            break;
                        case 63:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 64;
                            break;
                        case 64:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 65;
                            break;
                        case 65:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 66;
                            break;
                        case 66:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 67;
                            break;
                        case 67:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 68;
                            break;
                        case 68:
                            if ((0x4000000040000L & l) != 0L && kind > 60)
                                kind = 60;
                            break;
                        case 69:
                            if ((0x800000008000L & l) != 0L)
                                jjAddStates(21, 24);
                            break;
                        case 70:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 71;
                            break;
                        case 71:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 72;
                            break;
                        case 72:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 73;
                            break;
                        case 73:
                            if ((0x4000000040000L & l) != 0L && kind > 15)
                                kind = 15;
                            break;
                        case 74:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 75;
                            break;
                        case 75:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 76;
                            break;
                        case 76:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 77;
                            break;
                        case 77:
                            if ((0x4000000040000L & l) != 0L && kind > 33)
                                kind = 33;
                            break;
                        case 78:
                            if ((0x400000004000L & l) != 0L && kind > 43)
                                kind = 43;
                            break;
                        case 79:
                            if ((0x4000000040000L & l) != 0L && kind > 45)
                                kind = 45;
                            break;
                        case 80:
                            if ((0x8000000080000L & l) != 0L)
                                jjAddStates(19, 20);
                            break;
                        // State 81 is reached from jjStopStringLiteralDfa_0 after the first
                        // character of the "stringAgg(" path, and from state 3 through
                        // jjAddStates(19, 20). It extends kind 64 like state 44 and also opens two
                        // keyword chains at 87 and 82 on the same letter, so those words are still
                        // found after the literal path breaks off.
                        case 81:
                            if ((0x7fffffe87fffffeL & l) != 0L) {
                                if (kind > 64)
                                    kind = 64;
                                jjCheckNAdd(44);
                            }
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 87;
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 82;
                            break;
                        case 82:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 83;
                            break;
                        case 83:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 84;
                            break;
                        case 84:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 85;
                            break;
                        case 85:
                            if ((0x10000000100000L & l) != 0L && kind > 17)
                                kind = 17;
                            break;
                        case 86:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 87;
                            break;
                        case 87:
                            if ((0x10000000100000L & l) != 0L && kind > 18)
                                kind = 18;
                            break;
                        case 88:
                            if ((0x800000008L & l) != 0L)
                                jjAddStates(30, 32);
                            break;
                        case 89:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 90;
                            break;
                        case 90:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 91;
                            break;
                        case 91:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 92;
                            break;
                        // The end of this chain pushes 95 rather than a kind, so this word is
                        // accepted only when followed by "(*)", as kind 19 through states 94 and
                        // 93.
                        case 92:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 95;
                            break;
                        case 96:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 97;
                            break;
                        case 97:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 98;
                            break;
                        case 98:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 99;
                            break;
                        case 99:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 100;
                            break;
                        case 100:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 101;
                            break;
                        case 101:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 102;
                            break;
                        case 102:
                            if ((0x2000000020L & l) != 0L && kind > 57)
                                kind = 57;
                            break;
                        case 103:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 104;
                            break;
                        case 104:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 105;
                            break;
                        case 105:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 106;
                            break;
                        case 106:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 107;
                            break;
                        case 107:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 108;
                            break;
                        case 108:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 109;
                            break;
                        case 109:
                            if ((0x8000000080000L & l) != 0L && kind > 59)
                                kind = 59;
                            break;
                        case 110:
                            if ((0x1000000010L & l) != 0L)
                                jjAddStates(28, 29);
                            break;
                        case 111:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 112;
                            break;
                        case 112:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 113;
                            break;
                        case 113:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 114;
                            break;
                        case 114:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 115;
                            break;
                        case 115:
                            if ((0x2000000020L & l) != 0L && kind > 20)
                                kind = 20;
                            break;
                        case 116:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 117;
                            break;
                        case 117:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 118;
                            break;
                        case 118:
                            if ((0x800000008L & l) != 0L && kind > 35)
                                kind = 35;
                            break;
                        case 119:
                            if ((0x20000000200L & l) != 0L)
                                jjAddStates(12, 18);
                            break;
                        case 120:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 121;
                            break;
                        case 121:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 122;
                            break;
                        case 122:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 123;
                            break;
                        case 123:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 124;
                            break;
                        case 124:
                            if ((0x10000000100000L & l) != 0L && kind > 22)
                                kind = 22;
                            break;
                        case 125:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 126;
                            break;
                        case 126:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 127;
                            break;
                        case 127:
                            if ((0x800000008000L & l) != 0L && kind > 23)
                                kind = 23;
                            break;
                        case 128:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 129;
                            break;
                        case 129:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 130;
                            break;
                        case 130:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 131;
                            break;
                        case 131:
                            if ((0x4000000040000L & l) != 0L && kind > 30)
                                kind = 30;
                            break;
                        case 132:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 133;
                            break;
                        case 133:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 134;
                            break;
                        case 134:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 135;
                            break;
                        case 135:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 136;
                            break;
                        case 136:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 137;
                            break;
                        case 137:
                            if ((0x40000000400000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 138;
                            break;
                        case 138:
                            if ((0x2000000020L & l) != 0L && kind > 38)
                                kind = 38;
                            break;
                        case 139:
                            if ((0x400000004000L & l) != 0L && kind > 47)
                                kind = 47;
                            break;
                        case 140:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 141;
                            break;
                        case 141:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 142;
                            break;
                        case 142:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 143;
                            break;
                        case 143:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 144;
                            break;
                        case 144:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 145;
                            break;
                        case 145:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 146;
                            break;
                        case 146:
                            if ((0x10000000100000L & l) != 0L && kind > 53)
                                kind = 53;
                            break;
                        case 147:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 148;
                            break;
                        case 148:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 149;
                            break;
                        case 149:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 150;
                            break;
                        case 150:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 151;
                            break;
                        case 151:
                            if ((0x100000001000L & l) != 0L && kind > 54)
                                kind = 54;
                            break;
                        case 152:
                            if ((0x80000000800000L & l) != 0L)
                                jjAddStates(10, 11);
                            break;
                        case 153:
                            if ((0x10000000100L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 154;
                            break;
                        case 154:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 155;
                            break;
                        case 155:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 156;
                            break;
                        case 156:
                            if ((0x2000000020L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 157:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 158;
                            break;
                        case 158:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 159;
                            break;
                        case 159:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 160;
                            break;
                        case 160:
                            if ((0x2000000020L & l) != 0L && kind > 36)
                                kind = 36;
                            break;
                        case 161:
                            if ((0x20000000200000L & l) != 0L)
                                jjAddStates(8, 9);
                            break;
                        case 162:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 163;
                            break;
                        case 163:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 164;
                            break;
                        case 164:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 165;
                            break;
                        case 165:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 166;
                            break;
                        case 166:
                            if ((0x2000000020L & l) != 0L && kind > 25)
                                kind = 25;
                            break;
                        case 167:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 168;
                            break;
                        case 168:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 169;
                            break;
                        case 169:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 170;
                            break;
                        case 170:
                            if ((0x400000004000L & l) != 0L && kind > 26)
                                kind = 26;
                            break;
                        case 171:
                            if ((0x4000000040L & l) != 0L)
                                jjAddStates(25, 27);
                            break;
                        case 172:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 173;
                            break;
                        case 173:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 174;
                            break;
                        case 174:
                            if ((0x200000002000L & l) != 0L && kind > 27)
                                kind = 27;
                            break;
                        case 175:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 176;
                            break;
                        case 176:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 177;
                            break;
                        case 177:
                            if ((0x100000001000L & l) != 0L && kind > 32)
                                kind = 32;
                            break;
                        case 178:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 179;
                            break;
                        case 179:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 180;
                            break;
                        case 180:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 181;
                            break;
                        case 181:
                            if ((0x2000000020L & l) != 0L && kind > 42)
                                kind = 42;
                            break;
                        case 182:
                            if ((0x400000004000L & l) != 0L)
                                jjAddStates(6, 7);
                            break;
                        case 183:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 184;
                            break;
                        case 184:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 185;
                            break;
                        case 185:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 186;
                            break;
                        case 186:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 187;
                            break;
                        case 187:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 188;
                            break;
                        case 188:
                            if ((0x100000001000L & l) != 0L && kind > 31)
                                kind = 31;
                            break;
                        case 189:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 190;
                            break;
                        case 190:
                            if ((0x10000000100000L & l) != 0L && kind > 46)
                                kind = 46;
                            break;
                        case 191:
                            if ((0x10000000100000L & l) != 0L)
                                jjAddStates(2, 5);
                            break;
                        case 192:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 193;
                            break;
                        case 193:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 194;
                            break;
                        case 194:
                            if ((0x2000000020L & l) != 0L && kind > 40)
                                kind = 40;
                            break;
                        case 195:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 196;
                            break;
                        case 196:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 197;
                            break;
                        case 197:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 198;
                            break;
                        case 198:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 199;
                            break;
                        case 199:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 200;
                            break;
                        case 200:
                            if ((0x2000000020L & l) != 0L && kind > 55)
                                kind = 55;
                            break;
                        case 201:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 202;
                            break;
                        case 202:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 203;
                            break;
                        case 203:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 204;
                            break;
                        case 204:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 205;
                            break;
                        case 205:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 206;
                            break;
                        case 206:
                            if ((0x20000000200L & l) != 0L && kind > 56)
                                kind = 56;
                            break;
                        case 207:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 208;
                            break;
                        case 208:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 209;
                            break;
                        case 209:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 210;
                            break;
                        case 210:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 211;
                            break;
                        case 211:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 212;
                            break;
                        case 212:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 213;
                            break;
                        case 213:
                            if ((0x8000000080L & l) != 0L && kind > 58)
                                kind = 58;
                            break;
                        default:
                            break;
                    }
                } while (i != startsAt);
            }
            else {
                // For characters at or above 128, the high byte and low byte are each split into a
                // word index (i1, i2) and a bit (l1, l2) for jjCanMove_0. Only the open-ended
                // runs, states 1, 34, 38, 41 and 218, accept such characters.
                int hiByte = (curChar >> 8);
                int i1 = hiByte >> 6;
                long l1 = 1L << (hiByte & 077);
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch (jjstateSet[--i]) {
                        case 1:
                            if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                                jjAddStates(39, 40);
                            break;
                        case 34:
                            if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                                jjCheckNAddTwoStates(34, 35);
                            break;
                        case 38:
                            if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                                jjAddStates(41, 42);
                            break;
                        case 41:
                            if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                                jjAddStates(0, 1);
                            break;
                        case 218:
                            if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                                jjCheckNAddTwoStates(34, 35);
                            break;
                        default:
                            break;
                    }
                } while (i != startsAt);
            }
            // Records the best kind for this position. curPos only grows, so an accepting state at
            // a later position overrides an earlier one, which is what gives the longest match.
            if (kind != 0x7fffffff) {
                jjmatchedKind = kind;
                jjmatchedPos = curPos;
                kind = 0x7fffffff;
            }
            // curPos now counts the characters read including curChar, which is the value returned
            // if the scan stops here.
            ++curPos;
            // Swaps the halves. i becomes the end of the states just added, jjnewStateCnt resets
            // to the old startsAt, and startsAt flips between 0 and 218. Example: the first round
            // reads slot 0 and writes 218 to 219; then i is 220, jjnewStateCnt is 0 and startsAt
            // is 218. If nothing was added, i equals the new startsAt and the scan stops.
            if ((i = jjnewStateCnt) == (startsAt = 218 - (jjnewStateCnt = startsAt)))
                return curPos;
            try {
                // A character is read only while states remain, so the single extra character that
                // ends a run is the most read past the match, and getNextToken pushes it back.
                curChar = input_stream.readChar();
            } catch (java.io.IOException e) {
                return curPos;
            }
        }
    }

    /**
     * Flat list of follow states used by jjAddStates, which copies entries from start to end
     * inclusive. Example: indices 39 and 40 hold 1 and 2, the dash-run pair, and indices 2 to 5
     * hold the four chain starts 192, 195, 201 and 207.
     */
    static final int[] jjnextStates = {
            41, 42, 192, 195, 201, 207, 183, 189, 162, 167, 153, 157, 120, 125,
            128, 132, 139, 140, 147, 81, 86, 70, 74, 78, 79, 172, 175, 178, 111,
            116, 89, 96, 103, 48, 49, 51, 56, 58, 60, 1, 2, 38, 39
    };

    /**
     * Tests a character at or above 128. For high byte 0, i2 is 2 or 3 and both of those jjbitVec2
     * words have every bit set, so the result is true. For any other high byte, its own bit in
     * jjbitVec0 decides; the one clear bit there, bit 0 of word 0, belongs to high byte 0, which
     * the first case handles, so with these vectors every such character passes.
     */
    private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1,
                                             long l2) {
        switch (hiByte) {
            case 0:
                return ((jjbitVec2[i2] & l2) != 0L);
            default:
                if ((jjbitVec0[i1] & l1) != 0L)
                    return true;
                return false;
        }
    }

    /**
     * Fixed image for each kind, indexed by kind number, or null where the text varies and must be
     * read back from the stream. Index 0 serves the end-of-input token. Example: kind 82 is
     * "stringAgg(" and kind 79 is "-".
     */
    public static final String[] jjstrLiteralImages = {"", null, null, null, null,
            null, ";", "(", ")", "=", null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null,
            "?", null, null, null, null, null, null, "*", "/", ".", null, "\"", null,
            null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, ",",
            "<", ">", "<=", ">=", "<>", "+", "-", "%", "'", "stringAgg("};

    /**
     * Builds a Token for jjmatchedKind from the stream's current image and begin and end
     * positions. It must run after getNextToken has backed up any characters read past the match,
     * or the image and end position would include them.
     */
    protected static Token jjFillToken() {
        final Token t;
        final String curTokenImage;
        final int beginLine;
        final int endLine;
        final int beginColumn;
        final int endColumn;
        // A fixed image avoids reading the text back from the stream; a null entry means the
        // matched characters themselves are the image.
        String im = jjstrLiteralImages[jjmatchedKind];
        curTokenImage = (im == null) ? input_stream.GetImage() : im;
        beginLine = input_stream.getBeginLine();
        beginColumn = input_stream.getBeginColumn();
        endLine = input_stream.getEndLine();
        endColumn = input_stream.getEndColumn();
        t = Token.newToken(jjmatchedKind, curTokenImage);

        t.beginLine = beginLine;
        t.endLine = endLine;
        t.beginColumn = beginColumn;
        t.endColumn = endColumn;

        return t;
    }

    /**
     * Only lexical state 0 exists, so both start and stay at 0.
     */
    static int curLexState = 0;
    static int defaultLexState = 0;
    /**
     * Write index into jjstateSet for the round being built, shared with jjCheckNAdd and
     * jjAddStates.
     */
    static int jjnewStateCnt;
    /**
     * Current NFA round number, compared with jjrounds to skip duplicate states.
     */
    static int jjround;
    /**
     * jjmatchedPos and jjmatchedKind form the shared match record. The literal methods and the NFA
     * write them, and getNextToken and jjFillToken read them.
     */
    static int jjmatchedPos;
    static int jjmatchedKind;

    /**
     * Returns the next token whose kind has a bit in jjtoToken. It passes over characters in the
     * whitespace mask and any matched kind without a bit, returns a kind 0 token when input has
     * ended, and throws TokenMgrError when no kind matches at the current position.
     */
    public static Token getNextToken() {
        Token matchedToken;
        int curPos = 0;

        EOFLoop:
        for (; ; ) {
            try {
                // BeginToken marks the start of a new token. If it throws, input has ended, and a
                // kind 0 token is built with jjmatchedPos -1.
                curChar = input_stream.BeginToken();
            } catch (Exception e) {
                jjmatchedKind = 0;
                jjmatchedPos = -1;
                matchedToken = jjFillToken();
                return matchedToken;
            }

            try {
                input_stream.backup(0);
                // Each character in the mask is passed over by calling BeginToken again, so the
                // next token's image starts after it.
                while (curChar <= 32 && (0x100002600L & (1L << curChar)) != 0L)
                    curChar = input_stream.BeginToken();
            } catch (java.io.IOException e1) {
                // If input ends while skipping, the loop restarts, where BeginToken fails again
                // and yields the end-of-input token.
                continue EOFLoop;
            }
            // Resets the match record so that a kind still at 0x7fffffff after the scan means
            // nothing matched.
            jjmatchedKind = 0x7fffffff;
            jjmatchedPos = 0;
            curPos = jjMoveStringLiteralDfa0_0();
            if (jjmatchedKind != 0x7fffffff) {
                // Pushes back characters read past the best match. Example: for "<a", curPos is 2
                // and jjmatchedPos is 0, so one character goes back and the next call starts at
                // "a".
                if (jjmatchedPos + 1 < curPos)
                    input_stream.backup(curPos - jjmatchedPos - 1);
                // jjtoToken is a bitmap over kinds: word kind>>6, bit kind&63. Word 0 has no bits
                // for kinds 1 to 5 or 11 to 13, so a kind 5 run is dropped and scanning starts
                // over after it.
                if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
                    matchedToken = jjFillToken();
                    return matchedToken;
                } else {
                    continue EOFLoop;
                }
            }
            // Nothing matched; the error is reported at the stream's current end position.
            int error_line = input_stream.getEndLine();
            int error_column = input_stream.getEndColumn();
            String error_after = null;
            boolean EOFSeen = false;
            // Peeks one character to tell end of input from a character no rule accepts; on
            // success, the character is pushed back again.
            try {
                input_stream.readChar();
                input_stream.backup(1);
            } catch (java.io.IOException e1) {
                EOFSeen = true;
                error_after = curPos <= 1 ? "" : input_stream.GetImage();
                // At end of input, a trailing line break moves the reported position to column 0
                // of the next line; any other character moves it one column on.
                if (curChar == '\n' || curChar == '\r') {
                    error_line++;
                    error_column = 0;
                } else
                    error_column++;
            }
            // Not at end of input, so the error text is the image read so far, or empty when at
            // most one character was consumed.
            if (!EOFSeen) {
                input_stream.backup(1);
                error_after = curPos <= 1 ? "" : input_stream.GetImage();
            }
            // The error carries the end-of-input flag, the position, the text before the failure
            // and the character that no rule accepted.
            throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column,
                    error_after, curChar, TokenMgrError.LEXICAL_ERROR);
        }
    }

    /**
     * Adds state to the next round unless it was already added in this round; jjrounds[state]
     * holds the round in which it was last added. Without this check, a looping state such as 44,
     * added by several states in one round, would appear and run more than once.
     */
    private static void jjCheckNAdd(int state) {
        if (jjrounds[state] != jjround) {
            jjstateSet[jjnewStateCnt++] = state;
            jjrounds[state] = jjround;
        }
    }

    /**
     * Copies jjnextStates[start] through jjnextStates[end], both inclusive, into the next round
     * without consulting jjrounds, so a state can be added twice if two paths reach it.
     */
    private static void jjAddStates(int start, int end) {
        do {
            jjstateSet[jjnewStateCnt++] = jjnextStates[start];
        } while (start++ != end);
    }

    /**
     * Adds two states under the same per-round duplicate check, in the order given.
     */
    private static void jjCheckNAddTwoStates(int state1, int state2) {
        jjCheckNAdd(state1);
        jjCheckNAdd(state2);
    }

    /**
     * The character being examined, shared by every scanning method. Each readChar overwrites it,
     * so after a scan it holds the last character read, not the token's first.
     */
    protected static int curChar;

    /**
     * Installs the shared stream only on first construction. Because input_stream is static, a
     * second construction throws, and the stream must then be replaced through ReInit.
     */
    public SQLParserTokenManager(SimpleCharStream stream) {
        if (SQLParserTokenManager.input_stream != null)
            throw new TokenMgrError(
                    "ERROR: Second call to constructor of static lexer. You must "
                            + "use ReInit() to initialize the static variables.",
                    TokenMgrError.STATIC_LEXER_ERROR);

        SQLParserTokenManager.input_stream = stream;
    }

    /**
     * This form goes through ReInit, so unlike the one-argument constructor it replaces any stream
     * already installed and clears the round tags.
     */
    public SQLParserTokenManager(SimpleCharStream stream, int lexState) {
        ReInit(stream);
        SwitchTo(lexState);
    }

    /**
     * Resets the NFA write index and match position, returns to the default lexical state,
     * installs the stream and clears the round tags. jjmatchedKind is reset by getNextToken at
     * each scan.
     */
    public static void ReInit(SimpleCharStream stream) {
        SQLParserTokenManager.jjmatchedPos = SQLParserTokenManager.jjnewStateCnt = 0;
        SQLParserTokenManager.curLexState = SQLParserTokenManager.defaultLexState;
        SQLParserTokenManager.input_stream = stream;
        ReInitRounds();
    }

    /**
     * Sets jjround to 0x80000001 and every tag to 0x80000000, one below it. jjMoveNfa_0 increments
     * jjround before use, so no tag equals the current round and every state can be added again.
     * The loop covers all 218 NFA states.
     */
    private static void ReInitRounds() {
        int i;
        SQLParserTokenManager.jjround = 0x80000001;
        for (i = 218; i-- > 0; )
            SQLParserTokenManager.jjrounds[i] = 0x80000000;
    }

    /**
     * Same as the one-argument ReInit followed by SwitchTo, so an invalid lexState throws after
     * the new stream is already installed.
     */
    public static void ReInit(SimpleCharStream stream, int lexState) {
        ReInit(stream);
        SwitchTo(lexState);
    }

    /**
     * Only lexical state 0 exists, as lexStateNames has one entry, so any other value throws and
     * curLexState stays as it was.
     */
    public static void SwitchTo(int lexState) {
        if (lexState >= 1 || lexState < 0)
            throw new TokenMgrError("Error: Ignoring invalid lexical state : "
                    + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
        else
            SQLParserTokenManager.curLexState = lexState;
    }

    /**
     * Name of each lexical state, indexed by state number.
     */
    public static final String[] lexStateNames = { "DEFAULT" };
    /**
     * Word 0 covers kinds 0 to 63 and word 1 covers kinds 64 to 127. In word 1 only bits 0 and 5
     * to 18 are set, so kinds 64 and 69 to 82 become tokens.
     */
    static final long[] jjtoToken = {0xffffffffffffc7c1L, 0x7ffe1L,};
    /**
     * Marks kinds 1 to 5 as skipped; getNextToken drops them because they have no bit in
     * jjtoToken.
     */
    static final long[] jjtoSkip = {0x3eL, 0x0L,};
    protected static SimpleCharStream input_stream;

    /**
     * One round tag per NFA state, indexed by state number, so its length must equal the 218
     * states that ReInitRounds clears.
     */
    private static final int[] jjrounds = new int[218];
    /**
     * Two halves of 218 entries each, one holding the round being read and one the round being
     * written; jjMoveNfa_0 flips between them after every character.
     */
    private static final int[] jjstateSet = new int[2 * 218];

}

/*
 * Holds one cloud state, one engine state and one error state, plus an optional error text, and
 * computes equality, a hash, a text form and the error text by running small opcode programs on a
 * StackMachine. Each of those four methods builds its program the same way. It decodes a program
 * string and a one-character delimiter from the shared static byte table with unscramble. It then
 * splits the program into tokens through reflection and turns each token into an int opcode. It
 * walks the opcodes with a program counter: negative results from execute are handled by the
 * method's own switch, which jumps, reads a field, updates the shared static counters or returns.
 * Every throwable leaves through rethrow.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

/**
 * Instances do not change after construction. The three enum fields are final, and lastError is
 * assigned only in the four-argument constructor. The static table, cursor and counters, by
 * contrast, are shared by every instance and every call.
 */
public class DetectionState {
    /**
     * Shared byte table, null until loadTable assigns it. unscramble reads a run of bytes from it
     * for each string. The public methods also read single entries, such as table[2], table[7],
     * table[8], table[53], table[477] and table[482], as seeds, offsets and lengths. Those values
     * therefore steer both which strings are decoded and where the programs read.
     */
    public static byte[] table = null;
    /**
     * Mask folded into some unscramble arguments. With cursor at 17, as loadTable leaves it,
     * cursor | 0x2c is 61, cursor | 0x4aa is 1211 and cursor | 0x222 is 563. Any other value of
     * cursor changes the seed, offset and length those calls use.
     */
    public static int cursor;
    /**
     * Static, so it is shared by every instance and kept between calls. It is written from the
     * machine's result by case -38 in equals and case -23 in toString. It is pushed by case -32 in
     * equals and case -6 in getLastError, and used as the pushed hash by case -11 in hashCode.
     */
    private static int sequenceCounter;
    /**
     * Static step value shared across all instances. It is written from the machine's result by
     * case -33 in equals, case -7 in getLastError and case -12 in hashCode. It is pushed onto the
     * machine by case -37 in equals and case -22 in toString.
     */
    private static int sequenceStep;
    /**
     * Pushed by case -15 in equals, case -2 in hashCode and case -5 in toString. Each of these
     * pops a value, casts it to DetectionState and reads this field.
     */
    public final ZCloudState cloudState;
    /**
     * Pushed by case -20 in equals, case -4 in hashCode and case -8 in toString; case -5 in
     * hashCode hashes a popped value cast to this enum type.
     */
    public final ZEngineState engineState;
    /**
     * Pushed by case -24 in equals, case -6 in hashCode and case -10 in toString; case -7 in
     * hashCode hashes a popped value cast to this enum type.
     */
    public final ZErrorState errorState;

    static {
        // cursor is zeroed first; loadTable sets it to 17 only after it has assigned table.
        cursor = 0;
        loadTable();
        // The counters start at 0 and 1 after the table is loaded. The programs then overwrite
        // them through their store cases, and a value stored during one call is seen by later
        // calls on any instance.
        sequenceCounter = 0;
        sequenceStep = 1;
    }

    /**
     * Optional error text, left null by the three-argument constructor. getLastError returns it
     * through case -2 and case -5, and toString pushes it in case -11.
     */
    private String lastError;

    /**
     * Leaves lastError null, so getLastError's program pushes null for it.
     */
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
    }

    /**
     * Same as the three-argument form but also records the error text; null is accepted and stored
     * as is.
     */
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String lastError) {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
        this.lastError = lastError;
    }

    /**
     * Fills table with 1415 bytes taken from a string literal, and only then sets cursor to 17. A
     * failure at any step leaves both unset and is thrown onward through rethrow.
     */
    static void loadTable() {
        try {
            byte[] bytes = new byte[1415];
            // ISO-8859-1 maps every char from 0 to 255 to exactly one byte, so the byte array has
            // the same length as the string. The copy needs at least 1415 bytes in it.
            System.arraycopy(""
                    .getBytes("ISO-8859-1"), 0, bytes, 0, 1415);
            table = bytes;
            // Set after table so that cursor holds 17 only when the table has been assigned.
            cursor = 17;
        } catch (Throwable thrown) {
            // Called from the static initializer, so any throwable here escapes it, and the JVM
            // reports a non-Error as ExceptionInInitializerError. That makes the class unusable
            // for the rest of the run.
            throw rethrow(thrown);
        }
    }

    // Decodes a string from the byte table; each byte is derived from the previous one and a table delta.
    private static String unscramble(byte seed, int offset, short count) {
        // Reads the static reference once. The null branch below handles a table that loadTable
        // never assigned.
        byte[] source = table;
        // Starting table index is 1410 - offset. For example, offset 920 gives 490, offset 1217
        // gives 193, offset 936 gives 474 and offset 1211 gives 199.
        int position = 1410 - offset;
        // Output length is 753 - count, so count 752 gives 1 byte, 748 gives 5, 737 gives 16, 736
        // gives 17 and 647 gives 106. A count of 753 leaves an empty array and the first write
        // fails; a larger count makes the allocation throw NegativeArraySizeException.
        int length = 753 - count;
        // The first output byte is seed + 44 cut to eight bits; seed 62 gives 106, seed 71 gives
        // 115 and seed 74 gives 118.
        int value = seed + 44;
        byte[] out = new byte[length];
        // current starts as the last valid index. Both branches move it into last and then reuse
        // current as the running byte value.
        int current = length - 1;
        decode: {
            int delta;
            int last;
            int written;
            // Without a table, nothing is written before the loop, and the first delta is the
            // start position itself rather than a table byte.
            if (source == null) {
                delta = position;
                last = current;
                written = 0;
            } else {
                int index = 0;
                // Index 0 always holds the seed byte. When the output is one byte long (count
                // 752), the method stops here and never reads the table.
                out[index] = (byte) value;
                written = index + 1;
                if (index == current) {
                    break decode;
                }
                // delta for index 1 is the table byte at the start position, and the running value
                // begins at the seed byte.
                delta = source[position];
                last = current;
                current = value;
            }
            // Each pass advances position and writes out[i] = out[i-1] - delta + 2, where delta is
            // the table byte read on the previous pass. For example, if out[0] is 106 and that
            // table byte is 5, out[1] is 103. A result of length n therefore reads n - 1 table
            // bytes, from the start position onward.
            while (true) {
                position++;
                int index = written;
                // current stays an int and may leave the byte range. Only its low eight bits are
                // stored, so the result is the same as byte arithmetic that wraps modulo 256.
                current = current + -delta + 2;
                out[index] = (byte) current;
                written = index + 1;
                if (index == last) {
                    break;
                }
                delta = source[position];
            }
        }
        // The String(byte[], int hibyte) constructor puts hibyte in each char's high eight bits.
        // With 0 there, every byte becomes one char from 0 to 255, with no charset lookup.
        return new String(out, 0);
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // The machine gets both this and obj. Cases below pop values and cast them to
            // DetectionState; a popped value of another type raises ClassCastException, which
            // leaves through rethrow.
            StackMachine stackMachine = new StackMachine(this, obj);
            byte[] bytes = table;
            // The program string takes its seed from table[8], its offset from seed | 0x32a and
            // its length from table[53], so all three depend on the table contents.
            byte seed = (byte) bytes[8];
            String program = unscramble(seed, (short) (seed | 0x32a), (short) bytes[53]);
            byte delimiterSeed = (byte) table[53];
            // The delimiter is always one character: count 752 gives length 1, so it is just the
            // seed byte plus 44. getLastError, hashCode and toString make the identical call, so
            // all four programs split on the same character.
            String delimiter = unscramble(delimiterSeed, (short) (delimiterSeed | 0x3a8), (short) 752);
            byte classSeed;
            short classLength;
            Object[] tokens;
            try {
                // Reflective split. It looks up a one-argument method on the class named by a
                // 16-character string (count 737), with that same class as the parameter type, and
                // calls it on program with the delimiter. The result is cast to Object[] and holds
                // the program's tokens in order.
                Object[] arguments = {delimiter};
                classSeed = (byte) 62;
                short classOffset = (short) table[7];
                classLength = (short) 737;
                tokens = (Object[]) Class.forName(unscramble(classSeed, classOffset, classLength))
                        .getMethod(unscramble((byte) 71, (short) 920, (short) 748), Class.forName(unscramble(classSeed, (short) table[7], classLength)))
                        .invoke(program, arguments);
            } catch (Throwable thrown) {
                // Method.invoke wraps an exception thrown by the called method in
                // InvocationTargetException. Rethrowing its cause surfaces the original exception;
                // errors from the lookup itself usually have no cause and are rethrown unchanged.
                Throwable cause = thrown.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw thrown;
            }
            // One opcode per token, in token order, so the program counter below indexes tokens
            // and opcodes alike.
            int[] opcodes = new int[tokens.length];
            for (int index = 0; index < tokens.length; index++) {
                Object token = tokens[index];
                short holderOffset;
                short holderLength;
                Object parsed;
                try {
                    Object[] arguments = {token};
                    holderOffset = (short) 936;
                    holderLength = (short) 736;
                    // Each token goes through a static method, invoked with a null receiver, on
                    // the class named by a 17-character string (count 736). The method takes the
                    // 16-character class as its parameter type. Its return value is kept in parsed
                    // for the next step.
                    parsed = Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) 74, (short) 1217, (short) 746),
                            Class.forName(unscramble(classSeed, (short) table[7], classLength))).invoke(null, arguments);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                int opcode;
                try {
                    // A no-argument method on that same 17-character class, named by an
                    // 8-character string, is called on parsed, and its result is unboxed from
                    // Integer. A null result would fail the unboxing with NullPointerException.
                    // Its seed and offset come from cursor, giving 61 and 1211 when cursor is 17.
                    opcode = (Integer) Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) (cursor | 0x2c), (short) (cursor | 0x4aa), (short) 745), null)
                            .invoke(parsed, null);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                opcodes[index] = opcode;
            }
            // Runs the decoded instruction list on the stack machine.
            int pc = 0;
            // Interpreter loop. next is computed before execute, so every case that leaves the
            // switch with break reaches pc = next below and runs the following opcode.
            while (true) {
                int next = pc + 1;
                // Negative outcomes select a case below. Any other value takes the default path
                // and just moves on to the next opcode.
                int outcome = stackMachine.execute(opcodes[pc]);
                // Preset that every case overwrites except -60 when the machine's result is
                // nonzero; that path resumes at opcode 20.
                pc = 20;
                Object fieldValue;
                int counterValue;
                switch (outcome) {
                    // Cases that only set pc are unconditional jumps; -73 resumes at opcodes[219].
                    // Every target must be below opcodes.length, or the next opcodes[pc] read
                    // throws ArrayIndexOutOfBoundsException, which leaves through rethrow.
                    case -73:
                        pc = 219;
                        continue;
                    case -72:
                        {
                            // Runs opcode 58 and branches on its result: exactly 52 jumps to 85,
                            // and any other value jumps to 31.
                            stackMachine.execute(58);
                            int check = stackMachine.result;
                            pc = 31;
                            if (check != 52) {
                                continue;
                            }
                            pc = 85;
                            continue;
                        }
                    case -71:
                        pc = 214;
                        continue;
                    case -70:
                        {
                            stackMachine.execute(58);
                            int check = stackMachine.result;
                            pc = 61;
                            // The test is the same as check == 1. A result of 1 jumps to 168,
                            // while 0, 2 or any other value jumps to 61.
                            if (check != 0 && check == 1) {
                                pc = 168;
                            }
                            continue;
                        }
                    case -69:
                        pc = 209;
                        continue;
                    case -68:
                        {
                            stackMachine.execute(58);
                            int check = stackMachine.result;
                            pc = 106;
                            // Same form as case -70: a result of 1 jumps to 7, and anything else
                            // stays at 106.
                            if (check != 0 && check == 1) {
                                pc = 7;
                            }
                            continue;
                        }
                    case -67:
                        pc = 204;
                        continue;
                    case -66:
                        {
                            stackMachine.execute(58);
                            // A nonzero result jumps to 121 and zero jumps to 5, so any nonzero
                            // value counts here, not just 1.
                            if (stackMachine.result != 0) {
                                pc = 121;
                                continue;
                            }
                            pc = 5;
                            continue;
                        }
                    case -65:
                        pc = 199;
                        continue;
                    case -64:
                        {
                            stackMachine.execute(58);
                            int check = stackMachine.result;
                            // Only a result of exactly 1 jumps to 38; everything else, including 0
                            // and 2, goes to 187. Case -62 below has the same form with targets 40
                            // and 171.
                            if (check != 0 && check == 1) {
                                pc = 38;
                                continue;
                            }
                            pc = 187;
                            continue;
                        }
                    case -63:
                        pc = 194;
                        continue;
                    case -62:
                        {
                            stackMachine.execute(58);
                            int check = stackMachine.result;
                            if (check != 0 && check == 1) {
                                pc = 40;
                                continue;
                            }
                            pc = 171;
                            continue;
                        }
                    case -61:
                        pc = 189;
                        continue;
                    case -60:
                        {
                            stackMachine.execute(58);
                            // A zero result jumps to 18. A nonzero one keeps the preset 20 from
                            // before the switch.
                            if (stackMachine.result == 0) {
                                pc = 18;
                            }
                            continue;
                        }
                    case -59:
                        pc = 200;
                        continue;
                    case -58:
                        pc = 202;
                        continue;
                    case -57:
                        {
                            // Opcode 32 acts as a test here. Zero jumps to 186, while nonzero
                            // breaks out of the switch and runs the next opcode. Cases -54, -51,
                            // -42 and -34 follow this pattern with opcode 32, and -48, -45 and -39
                            // with opcode 35, each with its own jump target.
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 186;
                                continue;
                            }
                            break;
                        }
                    case -56:
                        pc = 215;
                        continue;
                    case -55:
                        pc = 217;
                        continue;
                    case -54:
                        {
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 167;
                                continue;
                            }
                            break;
                        }
                    case -53:
                        pc = 1;
                        continue;
                    case -52:
                        pc = 153;
                        continue;
                    case -51:
                        {
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 152;
                                continue;
                            }
                            break;
                        }
                    case -50:
                        pc = 11;
                        continue;
                    case -49:
                        pc = 138;
                        continue;
                    case -48:
                        {
                            stackMachine.execute(35);
                            if (stackMachine.result == 0) {
                                pc = 137;
                                continue;
                            }
                            break;
                        }
                    case -47:
                        pc = 205;
                        continue;
                    case -46:
                        pc = 207;
                        continue;
                    case -45:
                        {
                            stackMachine.execute(35);
                            if (stackMachine.result == 0) {
                                pc = 120;
                                continue;
                            }
                            break;
                        }
                    case -44:
                        pc = 47;
                        continue;
                    case -43:
                        pc = 105;
                        continue;
                    case -42:
                        {
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 104;
                                continue;
                            }
                            break;
                        }
                    case -41:
                        pc = 29;
                        continue;
                    case -40:
                        pc = 94;
                        continue;
                    case -39:
                        {
                            stackMachine.execute(35);
                            if (stackMachine.result == 0) {
                                pc = 93;
                                continue;
                            }
                            break;
                        }
                    case -38:
                        {
                            // Stores into the shared counter: with operand 1, opcodes 6 and 30 are
                            // run, and the machine's result becomes sequenceCounter. Every later
                            // call on any instance then sees the new value.
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(30);
                            sequenceCounter = stackMachine.result;
                            pc = next;
                            continue;
                        }
                    case -37:
                        {
                            // Pushes the shared step through the operand and opcode 20, then
                            // continues with the next opcode.
                            counterValue = sequenceStep;
                            stackMachine.operand = counterValue;
                            stackMachine.execute(20);
                            pc = next;
                            continue;
                        }
                    case -36:
                        pc = 59;
                        continue;
                    case -35:
                        pc = 84;
                        continue;
                    case -34:
                        {
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 83;
                                continue;
                            }
                            break;
                        }
                    case -33:
                        {
                            // Same store sequence as case -38, but the result becomes
                            // sequenceStep.
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(30);
                            sequenceStep = stackMachine.result;
                            pc = next;
                            continue;
                        }
                    case -32:
                        {
                            // Pushes the shared counter through the operand and opcode 20,
                            // mirroring case -37.
                            counterValue = sequenceCounter;
                            stackMachine.operand = counterValue;
                            stackMachine.execute(20);
                            pc = next;
                            continue;
                        }
                    case -31:
                        pc = 139;
                        continue;
                    case -30:
                        pc = 64;
                        continue;
                    case -29:
                        pc = 154;
                        continue;
                    case -28:
                        pc = 51;
                        continue;
                    case -27:
                        pc = 49;
                        continue;
                    case -26:
                        pc = 96;
                        continue;
                    case -25:
                        {
                            // Opcode 2 as a test: zero jumps to 46, and nonzero breaks to the next
                            // opcode.
                            stackMachine.execute(2);
                            if (stackMachine.result == 0) {
                                pc = 46;
                                continue;
                            }
                            break;
                        }
                    case -24:
                        {
                            // With operand 1, opcodes 6 and 7 leave a value in popped. That value
                            // is cast to DetectionState, and its errorState is pushed through
                            // pushValue and opcode 8. A null popped value fails the field read
                            // with NullPointerException.
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            stackMachine.pushValue = ((DetectionState) stackMachine.popped).errorState;
                            stackMachine.execute(8);
                            pc = next;
                            continue;
                        }
                    case -23:
                        pc = 195;
                        continue;
                    case -22:
                        pc = 197;
                        continue;
                    case -21:
                        {
                            // Opcode 10 as a test: zero jumps to 37, and nonzero continues with
                            // the next opcode. Cases -16 and -10 do the same with targets 28 and
                            // 17.
                            stackMachine.execute(10);
                            if (stackMachine.result == 0) {
                                pc = 37;
                                continue;
                            }
                            pc = next;
                            continue;
                        }
                    case -20:
                        {
                            // Same pop, cast and push sequence as case -24, reading engineState
                            // instead.
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            fieldValue = ((DetectionState) stackMachine.popped).engineState;
                            stackMachine.pushValue = fieldValue;
                            stackMachine.execute(8);
                            pc = next;
                            continue;
                        }
                    case -19:
                        {
                            // The only normal exit of equals: opcode 14 is run and a nonzero
                            // result means true. Every other way out is a thrown exception.
                            stackMachine.execute(14);
                            return stackMachine.result != 0;
                        }
                    case -18:
                        pc = 220;
                        continue;
                    case -17:
                        pc = 222;
                        continue;
                    case -16:
                        {
                            stackMachine.execute(10);
                            if (stackMachine.result == 0) {
                                pc = 28;
                                continue;
                            }
                            pc = next;
                            continue;
                        }
                    case -15:
                        {
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            // Same pop, cast and push sequence as case -24, reading cloudState.
                            stackMachine.pushValue = ((DetectionState) stackMachine.popped).cloudState;
                            stackMachine.execute(8);
                            pc = next;
                            continue;
                        }
                    case -14:
                        {
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            // Pushes the popped value back unchanged; the cast makes this case
                            // fail with ClassCastException when the value is not a DetectionState.
                            stackMachine.pushValue = (DetectionState) stackMachine.popped;
                            stackMachine.execute(8);
                            pc = next;
                            continue;
                        }
                    case -13:
                        pc = 57;
                        continue;
                    case -12:
                        pc = 190;
                        continue;
                    case -11:
                        pc = 192;
                        continue;
                    case -10:
                        {
                            stackMachine.execute(10);
                            if (stackMachine.result == 0) {
                                pc = 17;
                                continue;
                            }
                            pc = next;
                            continue;
                        }
                    case -9:
                        {
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            // Pushes the runtime class of the popped value; a null value makes
                            // getClass throw NullPointerException.
                            fieldValue = stackMachine.popped.getClass();
                            stackMachine.pushValue = fieldValue;
                            stackMachine.execute(8);
                            pc = next;
                            continue;
                        }
                    case -8:
                        pc = 18;
                        continue;
                    case -7:
                        pc = 123;
                        continue;
                    case -6:
                        {
                            // Opcode 5 as a test: zero jumps to 10, and nonzero continues with the
                            // next opcode.
                            stackMachine.execute(5);
                            if (stackMachine.result == 0) {
                                pc = 10;
                                continue;
                            }
                            pc = next;
                            continue;
                        }
                    case -5:
                        pc = 66;
                        continue;
                    case -4:
                        pc = 210;
                        continue;
                    case -3:
                        pc = 212;
                        continue;
                    case -2:
                        {
                            // Opcode 2 as a test, like case -25, but zero jumps to 4.
                            stackMachine.execute(2);
                            if (stackMachine.result == 0) {
                                pc = 4;
                                continue;
                            }
                            pc = next;
                            continue;
                        }
                    case -1:
                        pc = 52;
                        continue;
                    default:
                        // Any outcome without a case, including all non-negative ones, advances by
                        // one.
                        pc = next;
                        continue;
                }
                // Reached only by the cases that break out of the switch, all of which fall
                // through to the next opcode.
                pc = next;
            }
        } catch (Throwable thrown) {
            // Any throwable from decoding, reflection or the machine is thrown unchanged; rethrow
            // does not wrap it.
            throw rethrow(thrown);
        }
    }

    public String getLastError() {
        try {
            // Only this is given to the machine, so case -2 reads lastError from this instance.
            StackMachine stackMachine = new StackMachine(this);
            // The program string starts at table index 494 (offset 916) and is 106 bytes long
            // (count 647).
            String program = unscramble((byte) table[8], (short) 916, (short) 647);
            byte delimiterSeed = (byte) table[53];
            // Same one-character delimiter as in equals.
            String delimiter = unscramble(delimiterSeed, (short) (delimiterSeed | 0x3a8), (short) 752);
            byte classSeed;
            short classLength;
            Object[] tokens;
            try {
                Object[] arguments = {delimiter};
                classSeed = (byte) 62;
                short classOffset = (short) table[7];
                classLength = (short) 737;
                // Same reflective split, token parsing and opcode conversion as in equals.
                tokens = (Object[]) Class.forName(unscramble(classSeed, classOffset, classLength))
                        .getMethod(unscramble((byte) 71, (short) 920, (short) 748), Class.forName(unscramble(classSeed, (short) table[7], classLength)))
                        .invoke(program, arguments);
            } catch (Throwable thrown) {
                Throwable cause = thrown.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw thrown;
            }
            int[] opcodes = new int[tokens.length];
            for (int index = 0; index < tokens.length; index++) {
                Object token = tokens[index];
                short holderOffset;
                short holderLength;
                Object parsed;
                try {
                    Object[] arguments = {token};
                    holderOffset = (short) 936;
                    holderLength = (short) 736;
                    parsed = Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) 74, (short) 1217, (short) 746),
                            Class.forName(unscramble(classSeed, (short) table[7], classLength))).invoke(null, arguments);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                int opcode;
                try {
                    opcode = (Integer) Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) (cursor | 0x2c), (short) (cursor | 0x4aa), (short) 745), null)
                            .invoke(parsed, null);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                opcodes[index] = opcode;
            }
            // Runs the decoded instruction list on the stack machine.
            int pc = 0;
            // Unlike equals, pc is not preset. Each case jumps, returns, or breaks to pc = next.
            while (true) {
                int next = pc + 1;
                switch (stackMachine.execute(opcodes[pc])) {
                    // Unconditional jumps: -13 to 7, -12 to 33, -10 to 1, -9 to 19, -4 to 9, -3 to
                    // 20 and -1 to 4.
                    case -13:
                        pc = 7;
                        continue;
                    case -12:
                        pc = 33;
                        continue;
                    case -11:
                        {
                            // Opcode 32 as a test: zero jumps to 32, and nonzero moves on. Case -8
                            // is the same with target 18.
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 32;
                                continue;
                            }
                            break;
                        }
                    case -10:
                        pc = 1;
                        continue;
                    case -9:
                        pc = 19;
                        continue;
                    case -8:
                        {
                            stackMachine.execute(32);
                            if (stackMachine.result == 0) {
                                pc = 18;
                                continue;
                            }
                            break;
                        }
                    case -7:
                        {
                            // Stores the machine's result after opcodes 6 and 30 into the shared
                            // sequenceStep.
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(30);
                            sequenceStep = stackMachine.result;
                            break;
                        }
                    case -6:
                        {
                            // Pushes the shared counter through the operand and opcode 20.
                            stackMachine.operand = sequenceCounter;
                            stackMachine.execute(20);
                            break;
                        }
                    case -5:
                        {
                            // The only normal exit. After opcode 83, popped is cast to String and
                            // returned; a non-String value raises ClassCastException, while null
                            // is returned as is.
                            stackMachine.execute(83);
                            return (String) stackMachine.popped;
                        }
                    case -4:
                        pc = 9;
                        continue;
                    case -3:
                        pc = 20;
                        continue;
                    case -2:
                        {
                            stackMachine.operand = 1;
                            stackMachine.execute(6);
                            stackMachine.execute(7);
                            // Casts the popped value to DetectionState and pushes its lastError,
                            // which may be null.
                            stackMachine.pushValue = ((DetectionState) stackMachine.popped).lastError;
                            stackMachine.execute(8);
                            break;
                        }
                    case -1:
                        pc = 4;
                        continue;
                    default:
                        // Unhandled outcomes fall through to pc = next.
                        break;
                }
                pc = next;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public int hashCode() {
        try {
            // Only this is given to the machine, so the field reads below see this instance's
            // fields.
            StackMachine stackMachine = new StackMachine(this);
            // The program string starts at table index 4 (offset 1406). Its length is 753 -
            // (cursor | 0x222), which is 190 bytes when cursor is 17.
            String program = unscramble((byte) table[8], (short) 1406, (short) (cursor | 0x222));
            byte delimiterSeed = (byte) table[53];
            String delimiter = unscramble(delimiterSeed, (short) (delimiterSeed | 0x3a8), (short) 752);
            byte classSeed;
            short classLength;
            Object[] tokens;
            try {
                Object[] arguments = {delimiter};
                classSeed = (byte) 62;
                short classOffset = (short) table[7];
                classLength = (short) 737;
                tokens = (Object[]) Class.forName(unscramble(classSeed, classOffset, classLength))
                        .getMethod(unscramble((byte) 71, (short) 920, (short) 748), Class.forName(unscramble(classSeed, (short) table[7], classLength)))
                        .invoke(program, arguments);
            } catch (Throwable thrown) {
                Throwable cause = thrown.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw thrown;
            }
            int[] opcodes = new int[tokens.length];
            for (int index = 0; index < tokens.length; index++) {
                Object token = tokens[index];
                short holderOffset;
                short holderLength;
                Object parsed;
                try {
                    Object[] arguments = {token};
                    holderOffset = (short) 936;
                    holderLength = (short) 736;
                    parsed = Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) 74, (short) 1217, (short) 746),
                            Class.forName(unscramble(classSeed, (short) table[7], classLength))).invoke(null, arguments);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                int opcode;
                try {
                    opcode = (Integer) Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) (cursor | 0x2c), (short) (cursor | 0x4aa), (short) 745), null)
                            .invoke(parsed, null);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                opcodes[index] = opcode;
            }
            // Runs the decoded instruction list on the stack machine.
            int pc = 0;
            while (true) {
                int next = pc + 1;
                // Three exits lead to pc = next. break step skips any push. break pushHash pushes
                // hash, which holds the counter or the error-state hash. A plain break out of the
                // switch pushes enumHash, the engine- or cloud-state hash.
                step: {
                    int hash;
                    pushHash: {
                        Enum fieldValue;
                        int enumHash;
                        switch (stackMachine.execute(opcodes[pc])) {
                            case -17:
                                pc = 57;
                                continue;
                            case -16:
                                {
                                    // Runs opcode 58: any result other than 20 jumps to 39, and
                                    // exactly 20 jumps to 1.
                                    stackMachine.execute(58);
                                    int check = stackMachine.result;
                                    pc = 39;
                                    if (check != 20) {
                                        continue;
                                    }
                                    pc = 1;
                                    continue;
                                }
                            case -15:
                                pc = 58;
                                continue;
                            case -14:
                                pc = 60;
                                continue;
                            case -13:
                                {
                                    // Opcode 32 as a test: zero jumps to 38, and nonzero skips to
                                    // the next opcode with nothing pushed.
                                    stackMachine.execute(32);
                                    if (stackMachine.result == 0) {
                                        pc = 38;
                                        continue;
                                    }
                                    break step;
                                }
                            case -12:
                                {
                                    // Stores the machine's result after opcodes 6 and 30 into the
                                    // shared sequenceStep.
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(30);
                                    sequenceStep = stackMachine.result;
                                    break step;
                                }
                            case -11:
                                // Uses the shared counter as the value to push, so the hash
                                // depends on sequenceCounter as it stands at this step.
                                hash = sequenceCounter;
                                break pushHash;
                            case -10:
                                {
                                    // The only normal exit: the machine's result after opcode 14
                                    // is the hash code.
                                    stackMachine.execute(14);
                                    return stackMachine.result;
                                }
                            case -9:
                                pc = 25;
                                continue;
                            case -8:
                                pc = 23;
                                continue;
                            case -7:
                                {
                                    // Pops a value and casts it to ZErrorState; a value of another
                                    // type fails with ClassCastException.
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    ZErrorState errorStateValue = (ZErrorState) stackMachine.popped;
                                    try {
                                        // The enum types can be held in an Enum variable, so this
                                        // resolves to java.lang.Enum's final hashCode, which is
                                        // identity based. A null value makes Method.invoke throw
                                        // NullPointerException.
                                        hash = (Integer) ZErrorState.class.getMethod("hashCode", null)
                                                .invoke(errorStateValue, null);
                                        break pushHash;
                                    } catch (Throwable thrown) {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    }
                                }
                            case -6:
                                {
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    // Pushes errorState read from the popped DetectionState, with
                                    // the same pop and cast sequence as the other field reads.
                                    fieldValue = ((DetectionState) stackMachine.popped).errorState;
                                    stackMachine.pushValue = fieldValue;
                                    stackMachine.execute(8);
                                    break step;
                                }
                            case -5:
                                {
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    // Hashes a popped engine state like case -7, but the plain
                                    // break sends enumHash to the push after the switch.
                                    ZEngineState engineStateValue = (ZEngineState) stackMachine.popped;
                                    try {
                                        enumHash = (Integer) ZEngineState.class.getMethod("hashCode", null)
                                                .invoke(engineStateValue, null);
                                        break;
                                    } catch (Throwable thrown) {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    }
                                }
                            case -4:
                                {
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    // Pushes engineState from the popped DetectionState.
                                    fieldValue = ((DetectionState) stackMachine.popped).engineState;
                                    stackMachine.pushValue = fieldValue;
                                    stackMachine.execute(8);
                                    break step;
                                }
                            case -3:
                                {
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    // Hashes a popped cloud state; like case -5, the plain break
                                    // routes enumHash to the push after the switch.
                                    ZCloudState cloudStateValue = (ZCloudState) stackMachine.popped;
                                    try {
                                        enumHash = (Integer) ZCloudState.class.getMethod("hashCode", null)
                                                .invoke(cloudStateValue, null);
                                        break;
                                    } catch (Throwable thrown) {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    }
                                }
                            case -2:
                                {
                                    stackMachine.operand = 1;
                                    stackMachine.execute(6);
                                    stackMachine.execute(7);
                                    // Pushes cloudState from the popped DetectionState.
                                    fieldValue = ((DetectionState) stackMachine.popped).cloudState;
                                    stackMachine.pushValue = fieldValue;
                                    stackMachine.execute(8);
                                    break step;
                                }
                            case -1:
                                pc = 19;
                                continue;
                            default:
                                break step;
                        }
                        // Reached only from cases -5 and -3.
                        stackMachine.operand = enumHash;
                        stackMachine.execute(20);
                        break step;
                    }
                    // Reached only through break pushHash, from case -11 or case -7.
                    stackMachine.operand = hash;
                    stackMachine.execute(20);
                }
                // Every path that neither jumps nor returns advances by one.
                pc = next;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        try {
            // Only this is given to the machine.
            StackMachine stackMachine = new StackMachine(this);
            // The program string starts at table index 206 (offset 1204) and is 269 bytes long
            // (count 484).
            String program = unscramble((byte) table[8], (short) 1204, (short) 484);
            byte delimiterSeed = (byte) table[53];
            String delimiter = unscramble(delimiterSeed, (short) (delimiterSeed | 0x3a8), (short) 752);
            byte classSeed;
            short classLength;
            Object[] tokens;
            try {
                Object[] arguments = {delimiter};
                classSeed = (byte) 62;
                short classOffset = (short) table[7];
                classLength = (short) 737;
                tokens = (Object[]) Class.forName(unscramble(classSeed, classOffset, classLength))
                        .getMethod(unscramble((byte) 71, (short) 920, (short) 748), Class.forName(unscramble(classSeed, (short) table[7], classLength)))
                        .invoke(program, arguments);
            } catch (Throwable thrown) {
                Throwable cause = thrown.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw thrown;
            }
            int[] opcodes = new int[tokens.length];
            for (int index = 0; index < tokens.length; index++) {
                Object token = tokens[index];
                short holderOffset;
                short holderLength;
                Object parsed;
                try {
                    Object[] arguments = {token};
                    holderOffset = (short) 936;
                    holderLength = (short) 736;
                    parsed = Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) 74, (short) 1217, (short) 746),
                            Class.forName(unscramble(classSeed, (short) table[7], classLength))).invoke(null, arguments);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                int opcode;
                try {
                    opcode = (Integer) Class.forName(unscramble(classSeed, holderOffset, holderLength))
                            .getMethod(unscramble((byte) (cursor | 0x2c), (short) (cursor | 0x4aa), (short) 745), null)
                            .invoke(parsed, null);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                opcodes[index] = opcode;
            }
            // Runs the decoded instruction list on the stack machine; failures at steps 67-71 are handed back to it.
            int pc = 0;
            // Nested labels route each step. break nextStep advances, break appendChar appends a
            // char, and break stringifyTop converts the top value to text. break catchScope and
            // break rethrowScope both carry failure to the handler check at the bottom.
            while (true) {
                int next = pc + 1;
                // Holds the throwable from the current step until the handler check decides
                // whether the program may catch it.
                Throwable failure;
                rethrowScope: {
                    catchScope: {
                        nextStep: {
                            stringifyTop: {
                                Object target;
                                char character;
                                appendChar: {
                                    try {
                                        switch (stackMachine.execute(opcodes[pc])) {
                                            case -35:
                                                pc = 76;
                                                continue;
                                            case -34:
                                                {
                                                    // Only a result of exactly 1 jumps to 54; anything
                                                    // else jumps to 25.
                                                    stackMachine.execute(58);
                                                    int check = stackMachine.result;
                                                    if (check != 0 && check == 1) {
                                                        pc = 54;
                                                        continue;
                                                    }
                                                    pc = 25;
                                                    continue;
                                                }
                                            case -33:
                                                pc = 71;
                                                continue;
                                            case -32:
                                                {
                                                    stackMachine.execute(58);
                                                    int check = stackMachine.result;
                                                    // The test is the same as check == 30. A result of
                                                    // 30 jumps to 22, and any other value, including 6,
                                                    // jumps to 65.
                                                    if (check != 6 && check == 30) {
                                                        pc = 22;
                                                        continue;
                                                    }
                                                    pc = 65;
                                                    continue;
                                                }
                                            case -31:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    // Pushes the identity hash of the popped value, cast
                                                    // to DetectionState, through the operand and opcode
                                                    // 20; the value comes from System.identityHashCode,
                                                    // not from hashCode.
                                                    stackMachine.operand = System.identityHashCode((DetectionState) stackMachine.popped);
                                                    stackMachine.execute(20);
                                                    break nextStep;
                                                }
                                            case -30:
                                                {
                                                    // The program can raise its own exception. The
                                                    // popped value is thrown and caught just below, so
                                                    // it goes through the same handler check as any
                                                    // other failure.
                                                    stackMachine.execute(83);
                                                    throw (Throwable) stackMachine.popped;
                                                }
                                            case -29:
                                                pc = 72;
                                                continue;
                                            case -28:
                                                pc = 74;
                                                continue;
                                            case -27:
                                                {
                                                    // Opcode 35 as a test: zero jumps to 63, and nonzero
                                                    // moves on. Case -24 is the same with target 52.
                                                    stackMachine.execute(35);
                                                    if (stackMachine.result == 0) {
                                                        pc = 63;
                                                        continue;
                                                    }
                                                    break nextStep;
                                                }
                                            case -26:
                                                pc = 35;
                                                continue;
                                            case -25:
                                                pc = 53;
                                                continue;
                                            case -24:
                                                {
                                                    stackMachine.execute(35);
                                                    if (stackMachine.result == 0) {
                                                        pc = 52;
                                                        continue;
                                                    }
                                                    break nextStep;
                                                }
                                            case -23:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(30);
                                                    // Stores the machine's result after opcodes 6 and 30
                                                    // into the shared sequenceCounter.
                                                    sequenceCounter = stackMachine.result;
                                                    break nextStep;
                                                }
                                            case -22:
                                                {
                                                    // Pushes the shared step through the operand and
                                                    // opcode 20.
                                                    stackMachine.operand = sequenceStep;
                                                    stackMachine.execute(20);
                                                    break nextStep;
                                                }
                                            case -21:
                                                pc = 1;
                                                continue;
                                            case -20:
                                                {
                                                    stackMachine.execute(83);
                                                    // The only normal return. After opcode 83, popped is
                                                    // cast to String; a null value is returned as is.
                                                    return (String) stackMachine.popped;
                                                }
                                            case -19:
                                                // Leaves the switch toward the block that pops one
                                                // value and pushes its text form.
                                                break stringifyTop;
                                            case -18:
                                                {
                                                    // With operand 2, the target object is popped first,
                                                    // and the char comes from the machine's result after
                                                    // opcode 30. Both then go to the append block after
                                                    // the switch.
                                                    stackMachine.operand = 2;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    target = stackMachine.popped;
                                                    stackMachine.execute(30);
                                                    character = (char) stackMachine.result;
                                                    break appendChar;
                                                }
                                            case -17:
                                                pc = 39;
                                                continue;
                                            case -16:
                                                // Cases that set pushValue and break out of the
                                                // switch are pushed by the opcode 8 call after it.
                                                stackMachine.pushValue = "";
                                                break;
                                            case -15:
                                                pc = 27;
                                                continue;
                                            case -14:
                                                pc = 77;
                                                continue;
                                            case -13:
                                                pc = 79;
                                                continue;
                                            case -12:
                                                {
                                                    stackMachine.execute(5);
                                                    if (stackMachine.result == 0) {
                                                        pc = 21;
                                                        continue;
                                                    }
                                                    break nextStep;
                                                }
                                            case -11:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    // Pushes lastError from the popped DetectionState; a
                                                    // null text is pushed as null.
                                                    stackMachine.pushValue = ((DetectionState) stackMachine.popped).lastError;
                                                    break;
                                                }
                                            case -10:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    stackMachine.pushValue = ((DetectionState) stackMachine.popped).errorState;
                                                    break;
                                                }
                                            case -9:
                                                // Label text that the program joins with the field
                                                // values to build the result.
                                                stackMachine.pushValue = ", errorState=";
                                                break;
                                            case -8:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    stackMachine.pushValue = ((DetectionState) stackMachine.popped).engineState;
                                                    break;
                                                }
                                            case -7:
                                                stackMachine.pushValue = ", engineState=";
                                                break;
                                            case -6:
                                                {
                                                    // With operand 2, the receiver is popped first and
                                                    // the argument second. A one-argument method is
                                                    // called on the receiver, and its return value is
                                                    // pushed.
                                                    stackMachine.operand = 2;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    Object receiver = stackMachine.popped;
                                                    stackMachine.execute(7);
                                                    Object argumentValue = stackMachine.popped;
                                                    Object appended;
                                                    try {
                                                        Object[] arguments = {argumentValue};
                                                        // The receiver's class is named by a 23-character
                                                        // string (count 730) starting at an offset read from
                                                        // table[482].
                                                        Class<?> targetClass = Class.forName(unscramble(classSeed, (short) table[482],
                                                                (short) 730));
                                                        byte methodSeed = (byte) table[477];
                                                        short methodOffset = (short) table[53];
                                                        // Method name seed is table[477], its offset is
                                                        // table[53] and its count is table[53] | 0x2eb. The
                                                        // parameter type here is named with offset 37 rather
                                                        // than the table[7] offset used in case -4, so the
                                                        // two cases may select different overloads.
                                                        appended = targetClass.getMethod(unscramble(methodSeed, methodOffset, (short) (methodOffset | 0x2eb)),
                                                                Class.forName(unscramble(classSeed, (short) 37, classLength)))
                                                                .invoke(receiver, arguments);
                                                    } catch (Throwable inner) {
                                                        Throwable cause = inner.getCause();
                                                        if (cause != null) {
                                                            throw cause;
                                                        }
                                                        throw inner;
                                                    }
                                                    stackMachine.pushValue = appended;
                                                    break;
                                                }
                                            case -5:
                                                {
                                                    stackMachine.operand = 1;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    stackMachine.pushValue = ((DetectionState) stackMachine.popped).cloudState;
                                                    break;
                                                }
                                            case -4:
                                                {
                                                    // Same pop order and call as case -6, with the
                                                    // parameter type named from offset table[7].
                                                    stackMachine.operand = 2;
                                                    stackMachine.execute(6);
                                                    stackMachine.execute(7);
                                                    Object receiver = stackMachine.popped;
                                                    stackMachine.execute(7);
                                                    Object argumentValue = stackMachine.popped;
                                                    Object appended;
                                                    try {
                                                        Object[] arguments = {argumentValue};
                                                        Class<?> targetClass = Class.forName(unscramble(classSeed, (short) table[482],
                                                                (short) 730));
                                                        byte methodSeed = (byte) table[477];
                                                        short methodOffset = (short) table[53];
                                                        appended = targetClass.getMethod(unscramble(methodSeed, methodOffset, (short) (methodOffset | 0x2eb)),
                                                                Class.forName(unscramble(classSeed, (short) table[7], classLength)))
                                                                .invoke(receiver, arguments);
                                                    } catch (Throwable inner) {
                                                        Throwable cause = inner.getCause();
                                                        if (cause != null) {
                                                            throw cause;
                                                        }
                                                        throw inner;
                                                    }
                                                    stackMachine.pushValue = appended;
                                                    break;
                                                }
                                            case -3:
                                                // Opening label text of the result.
                                                stackMachine.pushValue = "DetectionState{cloudState=";
                                                break;
                                            case -2:
                                                {
                                                    Object created;
                                                    try {
                                                        // Creates a new instance of the 23-character class
                                                        // through its public no-argument constructor and
                                                        // pushes it for later calls.
                                                        created = Class.forName(unscramble(classSeed, (short) table[482], (short) 730))
                                                                .getDeclaredConstructor(null).newInstance(null);
                                                    } catch (Throwable inner) {
                                                        Throwable cause = inner.getCause();
                                                        if (cause != null) {
                                                            throw cause;
                                                        }
                                                        throw inner;
                                                    }
                                                    stackMachine.pushValue = created;
                                                    break;
                                                }
                                            case -1:
                                                pc = 32;
                                                continue;
                                            default:
                                                break nextStep;
                                        }
                                        // Pushes the pushValue set by the case, then advances.
                                        stackMachine.execute(8);
                                        break nextStep;
                                    } catch (Throwable thrown) {
                                        // Any throwable from execute, a reflective call or case
                                        // -30 is stored and sent to the handler check instead of
                                        // leaving the method.
                                        failure = thrown;
                                        break catchScope;
                                    }
                                }
                                Object appended;
                                try {
                                    // Appends the char from case -18 to the popped target through
                                    // a one-argument method on the 23-character class whose
                                    // parameter type is char, then pushes the method's return
                                    // value.
                                    Object[] arguments = {character};
                                    Class<?> targetClass = Class.forName(unscramble(classSeed, (short) table[482], (short) 730));
                                    byte methodSeed = (byte) table[477];
                                    short methodOffset = (short) table[53];
                                    String methodName = unscramble(methodSeed, methodOffset, (short) (methodOffset | 0x2eb));
                                    Class[] parameterTypes = new Class[1];
                                    parameterTypes[0] = char.class;
                                    appended = targetClass.getMethod(methodName, parameterTypes).invoke(target, arguments);
                                } catch (Throwable thrown) {
                                    // Unwraps InvocationTargetException so that the handler sees
                                    // the exception thrown by the called method rather than the
                                    // wrapper.
                                    try {
                                        Throwable cause = thrown.getCause();
                                        if (cause != null) {
                                            throw cause;
                                        }
                                        throw thrown;
                                    } catch (Throwable rethrown) {
                                        failure = rethrown;
                                        break catchScope;
                                    }
                                }
                                try {
                                    stackMachine.pushValue = appended;
                                    stackMachine.execute(8);
                                    break nextStep;
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break catchScope;
                                }
                            }
                            Object target;
                            try {
                                // Pops one value for the no-argument call below.
                                stackMachine.operand = 1;
                                stackMachine.execute(6);
                                stackMachine.execute(7);
                                target = stackMachine.popped;
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break rethrowScope;
                            }
                            Object text;
                            try {
                                // Calls a no-argument method, named by an 8-character string
                                // (count 745, seed 72, offset from table[2]), on the popped value.
                                // The result is pushed and the loop advances.
                                text = Class.forName(unscramble(classSeed, (short) table[482], (short) 730))
                                        .getMethod(unscramble((byte) 72, (short) table[2], (short) 745), null)
                                        .invoke(target, null);
                            } catch (Throwable thrown) {
                                try {
                                    Throwable cause = thrown.getCause();
                                    if (cause != null) {
                                        throw cause;
                                    }
                                    throw thrown;
                                } catch (Throwable rethrown) {
                                    failure = rethrown;
                                    break catchScope;
                                }
                            }
                            try {
                                stackMachine.pushValue = text;
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break rethrowScope;
                            }
                            try {
                                stackMachine.execute(8);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break catchScope;
                            }
                        }
                        try {
                            pc = next;
                            continue;
                        } catch (Throwable thrown) {
                            failure = thrown;
                        }
                    }
                }
                // next is pc + 1, so only failures from opcodes at pc 66 through 70 are handed
                // back to the program. A failure at any other step is thrown out of the loop and
                // leaves through rethrow.
                if (next < 67 || next > 71) {
                    throw failure;
                }
                // Hands the throwable to the program through pushValue and opcode 93, then resumes
                // at opcode 64, where the program's handling code continues.
                stackMachine.pushValue = failure;
                stackMachine.execute(93);
                pc = 64;
            }
        } catch (Throwable thrown) {
            // Failures outside the handled range, and any throwable raised while handling one, are
            // thrown unchanged.
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // After erasure T is just Throwable, so this cast performs no check and the original
        // throwable propagates as is, even a checked one. The method never returns. Its
        // RuntimeException return type lets callers write throw rethrow(x), so the compiler treats
        // that path as ending.
        throw (T) thrown;
    }
}

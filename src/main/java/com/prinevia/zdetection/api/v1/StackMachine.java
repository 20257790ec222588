/*
 * Interprets integer opcodes against a nine-slot int stack and a nine-slot object stack that share
 * one top index, so each slot index is used by whichever array an opcode touches. A caller drives
 * it with one execute call per opcode, setting the public operand or pushValue fields beforehand
 * and reading result or popped afterwards. Object slots 6 and 7 hold the constructor arguments,
 * object slot 8 and int slot 7 act as saved registers, and readIndex marks a window of dropped
 * entries that later opcodes read back in order. Opcodes must come in an order that keeps the
 * stack deep enough for what each one pops, or array indexing throws.
 */
package com.prinevia.zdetection.api.v1;

@SuppressWarnings("unused")
public class StackMachine {
    /**
     * Nine slots bound the depth, and a push at index 9 throws ArrayIndexOutOfBoundsException.
     * Index 7 also serves as the register used by opcodes 61, 62, 64, 68, 74, 76, 77 and 79, so it
     * keeps its value only while the stack holds at most seven entries.
     */
    private final int[]       intStack = new int[9];
    private final long[]    longStack = new long[9];
    private final float[] floatStack = new float[9];
    private final double[] doubleStack = new double[9];
    /**
     * Slots 6 and 7 receive the constructor arguments and slot 8 receives the object saved by
     * opcode 12. All three keep their values only while the stack depth stays below 6, since a
     * push at index 6 writes over the first argument.
     */
    private final Object[] objectStack = new Object[9];
    /**
     * Next free index, shared by both arrays: a push writes at stackTop and then increments it,
     * and a pop decrements it first.
     */
    private int stackTop;
    /**
     * Starts at -1, so opcode 7 or 30 before any opcode 6 indexes -1 and throws. Opcode 6 sets it
     * to the lowered top so that the dropped entries are read back from the lowest one upward.
     */
    private int readIndex;

    /**
     * Written by comparisons and tests (1 or 0) and by int reads; opcodes that don't write it
     * leave the previous value in place.
     */
    public int    result;
    public long longSlot;
    public float floatSlot;
    public double doubleSlotA;
    public double doubleSlotB;
    /**
     * Receives the object read by opcodes 7 and 83.
     */
    public Object popped;

    /**
     * Set by the caller before opcodes 8 and 93, which push it.
     */
    public Object pushValue;

    /**
     * Set by the caller: it is the count of entries dropped by opcode 6 and the value pushed by
     * opcode 20.
     */
    public int    operand;

    public float scratchFloat;
    public long scratchLong;

    /**
     * arg0 goes to object slot 6, which opcodes 1, 9, 12, 63 and 78 push. Slot 7 stays null, so
     * opcodes 1 and 4 push null with this constructor.
     */
    public StackMachine(Object arg0) {
        objectStack[6] = arg0;
        stackTop = 0;
        readIndex = -1;
    }

    /**
     * Also fills object slot 7, which opcodes 1 and 4 push.
     */
    public StackMachine(Object arg0, Object arg1) {
        objectStack[6] = arg0;
        objectStack[7] = arg1;
        stackTop = 0;
        readIndex = -1;
    }

    // Runs one opcode against the int and object stacks; unknown opcodes are returned unchanged.
    @SuppressWarnings("ConstantConditions")
    public int execute(int token) {
        // Every handled opcode breaks to the final return 0, so an unknown token 0 cannot be told
        // apart from a handled one. Underflow or overflow surfaces as
        // ArrayIndexOutOfBoundsException rather than as a status, and int arithmetic wraps on
        // overflow as usual in Java.
        switch(token) {
            // Pushes arg0 and then arg1, so arg1 ends on top; this needs two free slots.
            case 1: {
                Object[] st = objectStack;
                int i = stackTop;
                stackTop = i + 1;
                st[i] = st[6];
                stackTop++;
                st[stackTop-1] = st[7];
                break;
            }
            // Pops two objects, clearing both slots, and sets result to 1 only when both are the
            // same reference, using == rather than equals.
            case 2: {
                Object[] st = objectStack;
                int i = stackTop -= 2;
                Object a = st[i];
                st[i] = null;
                Object b = st[i + 1];
                st[i + 1] = null;
                result = a == b ? 1 : 0;
                break;
            }
            case 3:
                // Constant pushes like this write only the int array; the object entry at that
                // index keeps whatever it held.
                intStack[stackTop++] = 1;
                break;
            case 4: {
                Object[] st = objectStack;
                st[stackTop++] = st[7];
                break;
            }
            // Pops one object, clearing its slot; result is 1 when it was non-null.
            case 5: {
                Object[] st = objectStack;
                int i = --stackTop;
                Object a = st[i];
                st[i] = null;
                result = a != null ? 1 : 0;
                break;
            }
            // Drops operand entries without clearing them. With stackTop 5 and operand 3, stackTop
            // and readIndex both become 2, and opcodes 7 or 30 then read indices 2, 3 and 4 in
            // turn. A negative operand raises stackTop instead.
            case 6:
                stackTop -= operand;
                readIndex = stackTop;
                break;
            // Reads the next object in the window, nulls its slot and advances readIndex. No bound
            // is applied against the number of entries opcode 6 dropped.
            case 7: {
                Object[] st = objectStack;
                int i = readIndex++;
                Object a = st[i];
                st[i] = null;
                popped = a;
                break;
            }
            case 8:
                objectStack[stackTop++] = pushValue;
                break;
            case 9: {
                Object[] st = objectStack;
                st[stackTop++] = st[6];
                break;
            }
            case 10: {
                Object[] st = objectStack;
                int i = stackTop -= 2;
                Object a = st[i];
                st[i] = null;
                Object b = st[i + 1];
                st[i + 1] = null;
                result = a != b ? 1 : 0;
                break;
            }
            case 11:
                intStack[stackTop++] = 0;
                break;
            // Moves the top object into slot 8 and puts arg0 in its place; opcode 13 pushes the
            // saved object back.
            case 12: {
                Object[] st = objectStack;
                int i = --stackTop;
                Object a = st[i];
                st[i] = null;
                st[8] = a;
                st[stackTop++] = st[6];
                break;
            }
            case 13: {
                Object[] st = objectStack;
                st[stackTop++] = st[8];
                break;
            }
            // Peeks at the top int without popping it.
            case 14:
                result = intStack[stackTop - 1];
                break;
            case 15:
                intStack[stackTop++] = 2;
                break;
            // Pops the divisor. A zero divisor throws ArithmeticException, and the remainder takes
            // the dividend's sign, so -7 % 2 gives -1.
            case 16: {
                int[] st = intStack;
                int i = --stackTop;
                st[i - 1] %= st[i];
                break;
            }
            case 17:
                // Drops one entry and nulls its object slot; the int value at that index stays.
                objectStack[--stackTop] = null;
                break;
            // No-op that still returns 0.
            case 18:
                break;
            // Pushes 2 twice and folds them by remainder, so the net effect is a single push of 0
            // (2 % 2).
            case 19: {
                int[] st = intStack;
                st[stackTop++] = 2;
                st[stackTop++] = 2;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                break;
            }
            case 20: {
                int[] st = intStack;
                st[stackTop++] = operand;
                break;
            }
            case 21: {
                int[] st = intStack;
                st[stackTop++] = 85;
                st[stackTop-1] = -st[stackTop-1];
                break;
            }
            case 22: {
                int[] st = intStack;
                st[stackTop] = st[stackTop-1];
                stackTop++;
                break;
            }
            // Negates the top in place without popping it; Integer.MIN_VALUE stays unchanged.
            case 23: {
                int[] st = intStack;
                int i = stackTop;
                st[i-1] = -st[i - 1];
                break;
            }
            case 24:
                intStack[stackTop++] = -1;
                break;
            case 25: {
                int[] st = intStack;
                int i = --stackTop;
                st[i-1] ^= st[i];
                break;
            }
            // Swaps the top two ints; needs at least two entries.
            case 26: {
                int[] st = intStack;
                int i = stackTop;
                int a = st[i-1];
                st[i-1] = st[i-2];
                st[i-2] = a;
                break;
            }
            case 27: {
                int[] st = intStack;
                int i = --stackTop;
                st[i-1] -= st[i];
                break;
            }
            case 28: {
                int[] st = intStack;
                st[stackTop++] = 1;
                --stackTop;
                st[stackTop-1] -= st[stackTop];
                break;
            }
            case 29:
                intStack[stackTop++] = 128;
                break;
            // Reads the int at readIndex and advances it, leaving the slot as it was, unlike
            // opcode 7.
            case 30:
                result = intStack[readIndex++];
                break;
            case 31: {
                int[] st = intStack;
                st[stackTop++] = 2;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                break;
            }
            // Pops an int and sets result to 1 when it is zero, else 0; opcode 35 gives the
            // opposite.
            case 32: {
                int[] st = intStack;
                int i = --stackTop;
                result = st[i] != 0 ? 0 : 1;
                break;
            }
            // Adds 5 to the top and duplicates it: 10 becomes 15 15.
            case 33: {
                int[] st = intStack;
                st[stackTop++] = 5;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                st[stackTop] = st[stackTop-1];
                stackTop++;
                break;
            }
            // Reduces the top modulo 128, so 300 becomes 44.
            case 34: {
                int[] st = intStack;
                st[stackTop++] = 128;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                break;
            }
            case 35: {
                int[] st = intStack;
                int i = --stackTop;
                result = st[i] == 0 ? 0 : 1;
                break;
            }
            case 36:
                intStack[stackTop++] = 83;
                break;
            // a b becomes (a+b) (a+b) 128; with 3 and 4 the stack ends 7 7 128.
            case 37: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                ++stackTop;
                st[stackTop-1] = st[stackTop-2];
                ++stackTop;
                st[stackTop-1] = 128;
                break;
            }
            case 38:
                intStack[stackTop++] = 109;
                break;
            // Duplicates the top pair (a b → a b a b), growing the stack by two.
            case 39: {
                int[] st = intStack;
                stackTop += 2;
                st[stackTop-1] = st[stackTop-3];
                st[stackTop  -2] = st[stackTop-4];
                break;
            }
            case 40: {
                int[] st = intStack;
                int i = --stackTop;
                st[i-1] |= st[i];
                st[stackTop++] = 1;
                break;
            }
            // Java masks an int shift count to its low five bits, so a count of 33 shifts by 1.
            case 41: {
                int[] st = intStack;
                int i = --stackTop;
                st[i-1] <<= st[i];
                break;
            }
            // p q x → x (p^q). The first steps insert a copy of x under p and q, the drop removes
            // the upper copy and clears that object slot, and the xor folds p and q. For example,
            // 3 5 9 becomes 9 6.
            case 42: {
                int[] st = intStack;
                stackTop++;
                int a = st[stackTop-1] = st[stackTop-2];
                st[stackTop-2] = st[stackTop-3];
                st[stackTop-3] = st[stackTop-4];
                st[stackTop-4] = a;
                --stackTop;
                objectStack[stackTop] = null;
                --stackTop;
                st[stackTop-1] ^= st[stackTop];
                break;
            }
            case 43:
                intStack[stackTop++] = 101;
                break;
            case 44: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] -= st[stackTop];
                st[stackTop++] = 1;
                break;
            }
            // a b becomes (a-b) (a-b) 128.
            case 45: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] -= st[stackTop];
                ++stackTop;
                st[stackTop-1] = st[stackTop-2];
                ++stackTop;
                st[stackTop-1] = 128;
                break;
            }
            // Pushes -85 and then duplicates the top pair, so x becomes x -85 x -85.
            case 46: {
                int[] st = intStack;
                int i = stackTop++;
                st[i] = 85;
                st[i] = -st[i];
                stackTop += 2;
                st[stackTop-1] = st[stackTop-3];
                st[stackTop  -2] = st[stackTop-4];
                break;
            }
            // a b → (a|b) << 1, so 4 1 becomes 10.
            case 47: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] |= st[stackTop];
                st[stackTop++] = 1;
                --stackTop;
                st[stackTop-1] <<= st[stackTop];
                break;
            }
            // Rotates the top three (p q x → x p q), so 1 2 3 becomes 3 1 2; the dropped slot's
            // object entry is cleared.
            case 48: {
                int[] st = intStack;
                stackTop++;
                int a = st[stackTop-1] = st[stackTop-2];
                st[stackTop-2] = st[stackTop-3];
                st[stackTop-3] = st[stackTop-4];
                st[stackTop-4] = a;
                --stackTop;
                objectStack[stackTop] = null;
                break;
            }
            // Java evaluates the array index before the right side, so stackTop++ has run when
            // stackTop-2 is read, which copies the old top. Overall x becomes x (x % 128), for
            // example 200 → 200 72.
            case 49: {
                int[] st = intStack;
                st[stackTop++] = st[stackTop-2];
                st[stackTop++] = 128;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                break;
            }
            case 50: {
                int[] st = intStack;
                st[stackTop++] = 29;
                st[stackTop-1] = -st[stackTop-1];
                st[stackTop++] = st[stackTop-2];
                break;
            }
            case 51: {
                int[] st = intStack;
                st[stackTop-1] = -st[stackTop-1];
                st[stackTop++] = -1;
                break;
            }
            // a b → a-b-1, so 10 3 becomes 6.
            case 52: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] -= st[stackTop];
                st[stackTop++] = 1;
                --stackTop;
                st[stackTop-1] -= st[stackTop];
                break;
            }
            // x → x x 128, using the same index-first evaluation as opcode 49.
            case 53: {
                int[] st = intStack;
                st[stackTop++] = st[stackTop-2];
                st[stackTop++] = 128;
                break;
            }
            // Pushes 4 and folds it with 2, a net push of 0.
            case 54: {
                int[] st = intStack;
                st[stackTop++] = 4;
                st[stackTop++] = 2;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                break;
            }
            case 55:
                intStack[stackTop++] = 69;
                break;
            // Negates the top and duplicates it: 5 becomes -5 -5.
            case 56: {
                int[] st = intStack;
                st[stackTop-1] = -st[stackTop-1];
                st[stackTop++] = st[stackTop-2];
                break;
            }
            // XOR with -1 flips every bit, giving ~x; 5 becomes -6.
            case 57: {
                int[] st = intStack;
                st[stackTop++] = -1;
                --stackTop;
                st[stackTop-1] ^= st[stackTop];
                break;
            }
            case 58:
                result = intStack[--stackTop];
                break;
            case 59:
                intStack[stackTop++] = 85;
                break;
            case 60:
                intStack[stackTop++] = 52;
                break;
            // Pops the top into the int register at slot 7 and pushes 31 in its place.
            case 61: {
                int[] st = intStack;
                st[7] = st[--stackTop];
                st[stackTop++] = 31;
                break;
            }
            case 62: {
                int[] st = intStack;
                st[stackTop++] = st[7];
                break;
            }
            // a b → a*b, then pushes arg0 onto the object stack at the next index. The product
            // stays in the int slot below, and the index above holds an object.
            case 63: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] *= st[stackTop];
                Object[] ost = objectStack;
                ost[stackTop++] = ost[6];
                break;
            }
            // Adds the top two and pops the sum into the register, so the stack shrinks by two.
            case 64: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                st[7] = st[--stackTop];
                break;
            }
            case 65:
                intStack[stackTop++] = 31;
                break;
            case 66: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] *= st[stackTop];
                break;
            }
            case 67: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                break;
            }
            // Copies the top into the register and leaves the stack as it was.
            case 68: {
                int[] st = intStack;
                --stackTop;
                st[7] = st[stackTop];
                st[stackTop++] = st[7];
                break;
            }
            case 69: {
                int[] st = intStack;
                st[stackTop++] = 2;
                st[stackTop++] = 2;
                break;
            }
            // Pushes -33 and then duplicates the top pair: x becomes x -33 x -33.
            case 70: {
                int[] st = intStack;
                st[stackTop++] = 33;
                st[stackTop-1] = -st[stackTop-1];
                stackTop += 2;
                st[stackTop-1] = st[stackTop-3];
                st[stackTop  -2] = st[stackTop-4];
                break;
            }
            // p q r s → t p q t with t = r^s; this needs four entries. For example, 1 2 6 3
            // becomes 5 1 2 5.
            case 71: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] ^= st[stackTop];
                stackTop++;
                int a = st[stackTop-1] = st[stackTop-2];
                st[stackTop-2] = st[stackTop-3];
                st[stackTop-3] = st[stackTop-4];
                st[stackTop-4] = a;
                break;
            }
            case 72: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] &= st[stackTop];
                st[stackTop++] = 1;
                break;
            }
            // a b c → a + (b << c), so 1 3 2 becomes 13.
            case 73: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] <<= st[stackTop];
                --stackTop;
                st[stackTop-1] += st[stackTop];
                break;
            }
            case 74: {
                int[] st = intStack;
                int i = --stackTop;
                st[7] = st[i];
                break;
            }
            case 75:
                intStack[stackTop++] = 115;
                break;
            // Shifts the top left by the register value without consuming the register.
            case 76: {
                int[] st = intStack;
                st[stackTop++] = st[7];
                --stackTop;
                st[stackTop-1] <<= st[stackTop];
                break;
            }
            case 77: {
                int[] st = intStack;
                st[stackTop++] = 57;
                st[stackTop++] = st[7];
                break;
            }
            // a b → a % b, then pushes arg0 onto the object stack at the next index.
            case 78: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                Object[] ost = objectStack;
                ost[stackTop++] = ost[6];
                break;
            }
            // a b → a >> b, which keeps the sign (so -8 >> 1 gives -4), and pops the result into
            // the register.
            case 79: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] >>= st[stackTop];
                st[7] = st[--stackTop];
                break;
            }
            case 80:
                intStack[stackTop++] = 20;
                break;
            case 81:
                intStack[stackTop++] = 86;
                break;
            case 82:
                intStack[stackTop++] = 125;
                break;
            // Takes the top object into popped and nulls it without lowering stackTop, so the slot
            // still counts as occupied.
            case 83: {
                Object[] st = objectStack;
                int i = stackTop;
                Object a = st[i - 1];
                st[i - 1] = null;
                popped = a;
                break;
            }
            // Reduces the top modulo 2 and then drops that slot, clearing its object entry; the
            // stack ends one entry shorter.
            case 84: {
                int[] st = intStack;
                st[stackTop++] = 2;
                --stackTop;
                st[stackTop-1] %= st[stackTop];
                --stackTop;
                objectStack[stackTop] = null;
                break;
            }
            // Negates the top and then duplicates the pair: a b becomes a -b a -b.
            case 85: {
                int[] st = intStack;
                st[stackTop-1] = -st[stackTop-1];
                stackTop += 2;
                st[stackTop-1] = st[stackTop-3];
                st[stackTop  -2] = st[stackTop-4];
                break;
            }
            // p q r s → t p q t with t = r ^ -s.
            case 86: {
                int[] st = intStack;
                st[stackTop-1] = -st[stackTop-1];
                --stackTop;
                st[stackTop-1] ^= st[stackTop];
                stackTop++;
                int a = st[stackTop-1] = st[stackTop-2];
                st[stackTop-2] = st[stackTop-3];
                st[stackTop-3] = st[stackTop-4];
                st[stackTop-4] = a;
                break;
            }
            // a b → a & -b; with 12 and 4, -4 clears the low two bits, so the result is 12.
            case 87: {
                int[] st = intStack;
                st[stackTop-1] = -st[stackTop-1];
                --stackTop;
                st[stackTop-1] &= st[stackTop];
                break;
            }
            // a b c → t t, where t = a + (b << c).
            case 88: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] <<= st[stackTop];
                --stackTop;
                st[stackTop-1] += st[stackTop];
                st[stackTop] = st[stackTop-1];
                stackTop++;
                break;
            }
            case 89:
                intStack[stackTop++] = 99;
                break;
            case 90:
                objectStack[stackTop++] = null;
                break;
            case 91:
                intStack[stackTop++] = 30;
                break;
            case 92:
                intStack[stackTop++] = 6;
                break;
            // Nulls the object slots from the old top down to 0, empties the stack and leaves
            // pushValue as its only entry. Slots at or above the old stackTop are untouched,
            // including the argument slots when it was 6 or less, and readIndex is not reset.
            case 93: {
                for (int i = stackTop - 1; i >= 0; i--) {
                    objectStack[i] = null;
                }
                stackTop = 0;
                objectStack[stackTop++] = pushValue;
                break;
            }
            // Adds 37 to the top and duplicates it.
            case 94: {
                int[] st = intStack;
                st[stackTop++] = 37;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                st[stackTop] = st[stackTop-1];
                stackTop++;
                break;
            }
            case 95:
                intStack[stackTop++] = 57;
                break;
            // a b → (a&b) a b (a&b), so 6 3 becomes 2 6 3 2.
            case 96: {
                int[] st = intStack;
                stackTop += 2;
                st[stackTop-1] = st[stackTop-3];
                st[stackTop  -2] = st[stackTop-4];
                --stackTop;
                st[stackTop-1] &= st[stackTop];
                stackTop++;
                int a = st[stackTop-1] = st[stackTop-2];
                st[stackTop-2] = st[stackTop-3];
                st[stackTop-3] = st[stackTop-4];
                st[stackTop-4] = a;
                break;
            }
            case 97: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] |= st[stackTop];
                break;
            }
            // Adds the top two and leaves the sum twice: 2 3 becomes 5 5.
            case 98: {
                int[] st = intStack;
                --stackTop;
                st[stackTop-1] += st[stackTop];
                st[stackTop] = st[stackTop-1];
                stackTop++;
                break;
            }
            default:
                return token;
        }
        return 0;
    }
}

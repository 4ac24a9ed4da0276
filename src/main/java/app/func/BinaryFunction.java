/*
 * Declares a two-argument function type whose single method returns an Object.
 */
package app.func;

import core.FunctionBase;

/**
 * 引数が2個、戻り値あり　の関数を表します。
 */
public interface BinaryFunction extends FunctionBase {
    /**
     * Operands and result are untyped, so any casting falls to the implementation or caller.
     */
    Object combine(Object a, Object b);
}

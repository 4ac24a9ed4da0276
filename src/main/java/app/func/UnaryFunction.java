package app.func;

import core.FunctionBase;

/**
 * 引数が 1 個・戻り値あり　の関数を表します。
 */
public interface UnaryFunction extends FunctionBase  {
	
    /**
     * 関数を実行します。
     */
	Object apply(Object obj);
}

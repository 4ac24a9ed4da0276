package app.func;

import core.FunctionBase;

/**
 * 関数を表すマーカーインターフェースです。
 */
public interface Function extends FunctionBase {
}

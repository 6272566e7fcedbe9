package com.google.mine.gson.stream;

/**
 * Lexical scoping elements within a JSON reader or writer.
 * 词法作用域
 */
enum JsonScope {

  /**
   * An array with no elements requires no separators or newlines before
   * it is closed.
   */
  EMPTY_ARRAY,// 空数组

  /**
   * A array with at least one value requires a comma and newline before
   * the next element.
   */
  NONEMPTY_ARRAY,// 非空数组

  /**
   * An object with no name/value pairs requires no separators or newlines
   * before it is closed.
   */
  EMPTY_OBJECT,// 空对象

  /**
   * An object whose most recent element is a key. The next element must
   * be a value.
   */
  DANGLING_NAME,// 悬空名称

  /**
   * An object with at least one name/value pair requires a comma and
   * newline before the next element.
   */
  NONEMPTY_OBJECT,// 非空对象

  /**
   * A special bracketless array needed by JsonWriters and JsonReaders to
   * handle top-level values.
   */
  EMPTY_DOCUMENT,// 空文档

  /**
   * A second or subsequent value in a {@link #EMPTY_DOCUMENT}. Values are
   * separated by a '\n' character.
   */
  NONEMPTY_DOCUMENT,// 非空文档

  /**
   * A document that's been closed and cannot be accessed.
   */
  CLOSED// 关闭
}

package com.google.mine.gson.stream;

/**
 * A structure, name or value type in a JSON-encoded string.
 */
public enum JsonToken {

  /**
   * The opening of a JSON array. 一个json数组的开始
   */
  BEGIN_ARRAY,

  /**
   * The closing of a JSON array. 一个json数组的结束
   */
  END_ARRAY,

  /**
   * The opening of a JSON object. 一个json对象的开始
   */
  BEGIN_OBJECT,

  /**
   * The closing of a JSON object. 一个json对象的结束
   */
  END_OBJECT,

  /**
   * A JSON property name. 一个json属性名字
   */
  NAME,

  /**
   * A JSON string. 一个json字符串
   */
  STRING,

  /**
   * A JSON number represented in this API by a Java {@code double}, {@code
   * long}, or {@code int}.
   * 一个由double，long，int表示的json数字
   */
  NUMBER,

  /**
   * A JSON {@code true} or {@code false}. json布尔值
   */
  BOOLEAN,

  /**
   * A JSON {@code null}. json空值
   */
  NULL,

  /**
   * The end of the JSON stream. This sentinel value is returned by {@link
   * JsonReader#peek()} to signal that the JSON-encoded value has no more
   * tokens.
   */
  END_DOCUMENT,
}

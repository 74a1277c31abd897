package com.evdavan.aio;

/**
 * 空实现
 */

public class EmptyStub {

}

/*
 * Declares a public class that has no fields or methods.
 */
package com.tz.lib.service;

public class WeChatSignatureService {
}

/*
 * Declares an empty public class with no fields, methods or mappings.
 */
package com.tz.lib.controller;

public class WeChatController {
}

/*
 * Declares ClazzSetActivity as an empty class without fields or methods.
 */
package com.ralsarex.educloud.ah.activity;

public class ClazzSetActivity {}

package com.ibm.bds.core;

/** Arguments of ApplyClassificationModel; they receive its settings. */
public class ApplyClassificationArgs extends ApplyModelArgs
{
}

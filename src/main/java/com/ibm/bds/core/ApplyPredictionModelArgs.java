package com.ibm.bds.core;

/** Arguments of ApplyPredictionModel; they receive its settings. */
public class ApplyPredictionModelArgs extends ApplyModelArgs
{
}

package com.sollario.reader_sdk.component.styling;

public class PSStylingManager implements IStylingManager {
}

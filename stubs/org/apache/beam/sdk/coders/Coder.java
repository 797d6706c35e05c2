// Stand-in for the SDK's Coder: the in-memory pipeline keeps elements as objects and encodes none.
package org.apache.beam.sdk.coders;

import java.io.Serializable;

public abstract class Coder<T> implements Serializable {}

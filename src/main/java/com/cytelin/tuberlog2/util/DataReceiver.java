/*
 * Declares a single callback that receives one float value.
 */
package com.cytelin.tuberlog2.util;

public interface DataReceiver {

	public void receiveData(float data);
}

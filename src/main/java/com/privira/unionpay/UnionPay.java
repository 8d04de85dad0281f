/*
 * An entry point that only prints a version banner to standard output.
 */
package com.privira.unionpay;

public class UnionPay {

	
	public static void main(String[] args) {
		System.out.println("UnionPay SDK (Ver: 1.0.0; Develop and Maintenance By Acme Works Co. (vendor.example))");
	}

}

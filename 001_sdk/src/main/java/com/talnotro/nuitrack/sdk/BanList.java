/*
 * Rejects a package whose lowercased name is in a fixed set of banned names.
 */
package com.talnotro.nuitrack.sdk;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.HashSet;

public class BanList {
	private static final HashSet<String> ban_list = new HashSet<String>(Arrays.asList(
			"test"
			));
	
	@SuppressLint("DefaultLocale")
	static public boolean check(String package_name)
	{
		// Returns true when the package is allowed, so "Test" lowercases to "test" and is
		// rejected.
		return !ban_list.contains(package_name.toLowerCase());
	}
}

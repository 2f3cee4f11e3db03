/*
 * Wraps the String extension isAdultCategoryName as a function value for use as a predicate.
 */
package com.zenvivex.app.ui

internal val IsAdultCategoryName: (String) -> Boolean = { groupName -> groupName.isAdultCategoryName() }

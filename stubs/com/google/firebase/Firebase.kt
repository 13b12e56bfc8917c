/*
 * Stand-in for Firebase's entry object (Firebase is not rebuilt).
 */
package com.google.firebase

object Firebase

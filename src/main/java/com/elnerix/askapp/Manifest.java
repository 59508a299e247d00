package com.elnerix.askapp;

/** Automatically generated file. DO NOT MODIFY */public final class Manifest {    public static final class permission {        public static final String C2D_MESSAGE="com.elnerix.askapp.permission.C2D_MESSAGE";    } }

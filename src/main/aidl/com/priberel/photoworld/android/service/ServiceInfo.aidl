package com.priberel.photoworld.android.service;

parcelable ServiceInfo;

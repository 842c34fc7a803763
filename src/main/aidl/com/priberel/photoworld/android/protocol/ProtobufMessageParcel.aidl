package com.priberel.photoworld.android.protocol;

parcelable ProtobufMessageParcel;

// Adapter: ProGuard name com.b.a.a.a.b.c used by the decompiled code for UIL's Md5FileNameGenerator; hands on to com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator.
package com.b.a.a.a.b;

public class c extends com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator {
}

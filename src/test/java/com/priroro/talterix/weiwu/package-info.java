// Wapp is created on first use, so that AppHost can point Wapp.DOMAIN at the site stand-in first.
@LazyApplication(LazyApplication.LazyLoad.ON)
package com.priroro.talterix.weiwu;

import org.robolectric.annotation.experimental.LazyApplication;

package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.designsystem.OneBLogo

// Draws the app logo at the given size.
@Composable
fun Logo(size: Dp) = OneBLogo(size)

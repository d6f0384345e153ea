/*
 * Supplies a Compose row-content lambda for a button, labelling it to end RTK when ntripConnected
 * is true and to connect RTK otherwise.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NtripConnectButtonLabel(
    private val ntripConnected: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (ntripConnected) "RTK 종료" else "RTK 연결")
    }
}

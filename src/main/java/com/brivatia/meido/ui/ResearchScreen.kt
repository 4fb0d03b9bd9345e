package com.brivatia.meido.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** What the stored logs say about WhatsApp's notifications ([LogViewModel.summary]). */
@Composable
fun ResearchScreen(onBack: () -> Unit, model: LogViewModel = viewModel()) {
    val sections by model.summary.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Riset notifikasi") },
                navigationIcon = { remember(onBack) { BackButton(onBack) }() },
            )
        },
    ) { padding ->
        val list = sections
        if (list == null) {
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            list.forEach { section ->
                item { SectionTitle(section.title) }
                section.rows.forEach { row -> item { FieldRow(row.label, row.value) } }
            }
        }
    }
}

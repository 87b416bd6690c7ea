package de.valleza.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Home screen: the brand header, the category row with badges, and the list
// of recently edited projects.
val BrandPurple=Color(0xFF9849D7)
/**
 * The whole screen scrolls as one column, so the list below is not lazily loaded.
 */
@Composable fun HomeScreen(store:StudioStore,openProject:(String)->Unit,navigate:(Int)->Unit){Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(30.dp)){StudioBrand()
// Favorites counts only starred takes, not projects. Each count feeds a badge that shows "999+"
// once it exceeds 999, so 1000 reads "999+" and 999 reads "999". The tile order here must stay in
// step with the index mapping below.
Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceEvenly){val favorites=store.takes.count{it.starred};val items=listOf(Triple("Projekte",Icons.Rounded.Folder,store.projects.size),Triple("Aufnahmen",Icons.Rounded.Videocam,store.takes.size),Triple("Favoriten",Icons.Rounded.Star,favorites));items.forEachIndexed{i,(label,icon,count)->
// Maps the tile index to the screen number to open
Column(Modifier.clickable{navigate(when(i){0->3;2->6;else->4})}.padding(8.dp),verticalArrangement=Arrangement.spacedBy(10.dp),horizontalAlignment=Alignment.CenterHorizontally){BadgedBox(badge={Badge(containerColor=BrandPurple,contentColor=Color.White){Text(if(count>999)"999+" else count.toString())}}){Icon(icon,null,Modifier.size(34.dp),tint=Lime)};Text(label,fontSize=12.sp)}}}
// Shows at most the last six entries of store.projects, the final entry first, so the list order
// is taken to run from oldest to newest edit. With no projects only the heading appears. Each row
// counts its scripts by scanning store.scripts for a matching projectId.
Text("Zuletzt bearbeitet",style=MaterialTheme.typography.titleMedium);store.projects.takeLast(6).reversed().forEach{p->Row(Modifier.fillMaxWidth().clickable{openProject(p.id)}.padding(vertical=10.dp),verticalAlignment=Alignment.CenterVertically){Icon(Icons.Rounded.Folder,null,tint=BrandPurple);Spacer(Modifier.width(12.dp));Text(p.name,Modifier.weight(1f));Text("${store.scripts.count{s->s.projectId==p.id}} Skripte",color=Muted,fontSize=12.sp)}}}}

package de.valleza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Studio bottom navigation bar: its tab entries, the selected-tab highlight and
// the round create button. Items map to the tabs 0, 3, 5 and 2; tab 1 highlights
// the same item as tab 2.
@Composable fun StudioNavigation(tab:Int,select:(Int)->Unit,create:()->Unit){
 // Order matters: the index of each entry drives both the spacer position and the tab mapping
 // below.
 val items=listOf("Home" to Icons.Rounded.Home,"Projekte" to Icons.Rounded.Folder,"Bibliothek" to Icons.Rounded.Collections,"Einstellungen" to Icons.Rounded.Settings)
 // The outer box is 88dp tall while the bar is 66dp at the bottom, so the 60dp button aligned to
 // the top overhangs the bar by 22dp.
 Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(start=8.dp,end=8.dp,bottom=8.dp).height(88.dp),contentAlignment=Alignment.TopStart){
  Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(66.dp).background(Panel.copy(.94f),RoundedCornerShape(28.dp)).border(1.dp,Lime.copy(.12f),RoundedCornerShape(28.dp)),verticalAlignment=Alignment.CenterVertically){
   // The 62dp spacer before index 2 splits the four items two per side, leaving a gap under the
   // centred 60dp create button. select receives the item index i, not the tab number, so callers
   // must map 0..3 back to tabs themselves; selection compares the mapped tab from
   // listOf(0,3,5,2). Any tab outside 0, 1, 2, 3, 5 highlights nothing.
   items.forEachIndexed{i,pair-> if(i==2)Spacer(Modifier.width(62.dp)); val active=if(tab==1)2 else tab;val selected=active==listOf(0,3,5,2)[i];Column(Modifier.weight(1f).fillMaxHeight().clickable{select(i)}.padding(top=13.dp),horizontalAlignment=Alignment.CenterHorizontally){Icon(pair.second,pair.first,Modifier.size(19.dp),tint=if(selected)Lime else Muted);Text(pair.first,color=if(selected)Lime else Muted,fontSize=9.sp,maxLines=1)} }
  }
  // The radial highlight centre Offset(18f,10f) is in pixels, not dp, so the sheen sits at a
  // different relative spot on screens of different density.
  Box(Modifier.align(Alignment.TopCenter).size(60.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFF56EFE6),Color(0xFF8C67E8),Color(0xFFD859C9)))).border(1.dp,Color.White.copy(.65f),CircleShape).clickable(onClick=create),contentAlignment=Alignment.Center){Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color.White.copy(.4f),Color.Transparent),center=Offset(18f,10f))));Icon(Icons.Rounded.Add,"Neues Video",Modifier.size(30.dp),Color.White)}
 }}

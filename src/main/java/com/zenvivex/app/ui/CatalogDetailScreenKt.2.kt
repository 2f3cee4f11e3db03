package com.zenvivex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenvivex.app.data.PlaylistItem

// One episode tile: focus handling, D-pad navigation to the given neighbours, click to play,
// optional watch progress (shown from one minute on) and the episode title.
@Composable private fun EpisodeCard(episode:PlaylistItem,watchedPosition:Long,watchedDuration:Long,onPlay:(PlaylistItem)->Unit,index:Int,focusRequester:FocusRequester?=null,itemFocusRequester:FocusRequester?=null,leftFocusRequester:FocusRequester?=null,rightFocusRequester:FocusRequester?=null,upFocusRequester:FocusRequester?=null,downFocusRequester:FocusRequester?=null){var focused by remember(episode.url){mutableStateOf(false)};Column(Modifier.let{modifier->if(focusRequester!=null)modifier.focusRequester(focusRequester) else modifier}.let{modifier->if(itemFocusRequester!=null)modifier.focusRequester(itemFocusRequester) else modifier}.width(520.dp).height(470.dp).clip(RoundedCornerShape(30.dp)).background(Color.Transparent).border(if(focused)7.dp else 1.dp,if(focused)appPurpleBorder else appBorder,RoundedCornerShape(30.dp)).focusProperties{if(upFocusRequester!=null)up=upFocusRequester;if(downFocusRequester!=null)down=downFocusRequester;if(leftFocusRequester!=null)left=leftFocusRequester;if(rightFocusRequester!=null)right=rightFocusRequester}.onPreviewKeyEvent{e->if(e.type!=KeyEventType.KeyDown)return@onPreviewKeyEvent false;when(e.key){Key.DirectionUp->{runCatching{upFocusRequester?.requestFocus()};upFocusRequester!=null};Key.DirectionDown->{runCatching{downFocusRequester?.requestFocus()}; true};Key.DirectionLeft->{runCatching{leftFocusRequester?.requestFocus()}; true};Key.DirectionRight->{runCatching{rightFocusRequester?.requestFocus()}; true};else->false}}.onFocusChanged{focused=it.isFocused}.focusable().clickable{onPlay(episode)}.padding(horizontal=14.dp,vertical=10.dp),verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){Box(Modifier.fillMaxWidth().height(296.dp).clip(RoundedCornerShape(28.dp)).border(3.dp,Color(if(focused)4294956362 else 2570632696),RoundedCornerShape(28.dp)).background(Color(4279375650)),contentAlignment=Alignment.Center){val logo=episode.logo;if(logo.isNullOrBlank())Text("▶",color=Color.White,fontSize=42.sp) else AsyncImage(logo,episode.name,Modifier.fillMaxSize(),contentScale=ContentScale.Crop)};if(watchedPosition>=60000)ProgressStrip(watchedPosition,watchedDuration,Modifier.padding(top=8.dp));Spacer(Modifier.height(10.dp));Text(episodeLabel(episode.name),Modifier.background(Color(3708094481),RoundedCornerShape(99.dp)).padding(horizontal=16.dp,vertical=8.dp),color=Color.White,fontSize=25.sp,fontWeight=FontWeight.Bold);Spacer(Modifier.height(8.dp));Text(episode.name,Modifier.fillMaxWidth().height(64.dp).padding(end=6.dp),color=Color.White,fontSize=26.sp,lineHeight=31.sp,fontWeight=FontWeight.Bold,overflow=TextOverflow.Ellipsis,maxLines=2)}}

#!/bin/sh
# Android half of the build, run by Maven (exec-maven-plugin) before compiling. Args: local repo, Maven home.
# Fetches the AARs below (Maven can't put them on a class path), unpacks their classes into target/classes,
# compiles manifest + res/ with Debian's aapt, compiles the libraries' R classes, and points Robolectric at it all.
set -e
R=$1 T=target A=target/aar
AARS="
androidx.activity:activity:1.9.3
androidx.activity:activity-compose:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.arch.core:core-runtime:2.2.0
androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android:1.7.6
androidx.compose.material:material-ripple-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6
androidx.compose.ui:ui-geometry-android:1.7.6
androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6
androidx.compose.ui:ui-unit-android:1.7.6
androidx.compose.ui:ui-util-android:1.7.6
androidx.compose.ui:ui-test-android:1.7.6
androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.core:core:1.13.1
androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.savedstate:savedstate:1.2.1
androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.test:core:1.7.0
androidx.test:monitor:1.8.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.3.0
"
at() { g=${1%%:*} v=${1##*:} a=${1#*:}; a=${a%:*}; f=$R/$(echo $g | tr . /)/$a/$v/$a-$v.aar; }
m=
for c in $AARS; do at $c
  [ -f $f ] || m="$m<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
done
mkdir -p $T
if [ "$m" ]; then # one non-transitive fetch: the AARs' own POMs don't resolve in Maven
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>dl</outputDirectory><artifactItems>$m</artifactItems></configuration></plugin></plugins></build></project>" >$T/aar.xml
  "$2/bin/mvn" -B -q -f $T/aar.xml -Dmaven.repo.local="$R" dependency:copy
fi
rm -rf $A; mkdir -p $A; S= P=
for c in $AARS; do at $c; d=$A/$g.$a
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  [ ! -s $d/R.txt ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 1 knows neither <id name=".."/> nor android:lStar (API 31; framework-res is API 29).
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $A/*/res/values*/*.xml
# Keep the hand-written R.java: pin its ids with a public.xml (a style's _ is its resource name's .),
# drop aapt's R of the app package.
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
H=src/main/java/$(echo $pkg | tr . /)/R.java
mkdir -p $T/public/values
{ echo '<resources>'; [ ! -f $H ] || awk '/ class /{for(i=1;i<NF;i++)if($i=="class")t=$(i+1)}
 match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/){split(substr($0,RSTART+4,RLENGTH-4),x,/ *= */)
 if(t=="style")gsub(/_/,".",x[1]); print "<public type=\"" t "\" name=\"" x[1] "\" id=\"" x[2] "\"/>"}' $H; echo '</resources>'; } >$T/public/values/public.xml
# Test manifest = app manifest + ui-test-manifest's ComponentActivity (for createComposeRule()).
sed 's|</application>|<activity android:name="androidx.activity.ComponentActivity"/></application>|' \
  src/main/AndroidManifest.xml >$T/AndroidManifest.xml
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res -S $T/public $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages ${P#:} -F $T/app.ap_
[ ! -f $H ] || rm $T/gen/$(echo $pkg | tr . /)/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/$T/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  >$T/classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Prepares what Maven cannot: Capacitor from npm, the AndroidX aars' classes and resources,
# and the resource apk made by aapt. Then runs Maven with the given arguments.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
CAP=node_modules/@capacitor/android/capacitor/src/main
AAR=target/aar
if [ ! -f $AAR/done ]; then
  mkdir -p $AAR target/classes target/test-classes
  while IFS=: read -r g a v type into; do
    mvn -q -B dependency:copy -Dartifact=$g:$a:$v:$type -DoutputDirectory=$AAR </dev/null
    jar=$AAR/$a-$v.$type
    if [ $type = aar ]; then
      unzip -qo $jar -d $AAR/$a && jar=$AAR/$a/classes.jar
    fi
    unzip -qo $jar -d target/${into:-classes}
  done <<'LIST'
androidx.activity:activity:1.2.4:aar
androidx.annotation:annotation-experimental:1.4.1:aar
androidx.appcompat:appcompat:1.3.1:aar
androidx.appcompat:appcompat-resources:1.3.1:aar
androidx.arch.core:core-runtime:2.1.0:aar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.6.0:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar
androidx.customview:customview:1.0.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.fragment:fragment:1.3.6:aar
androidx.interpolator:interpolator:1.0.0:aar
androidx.lifecycle:lifecycle-livedata:2.3.1:aar
androidx.lifecycle:lifecycle-livedata-core:2.3.1:aar
androidx.lifecycle:lifecycle-runtime:2.3.1:aar
androidx.lifecycle:lifecycle-viewmodel:2.3.1:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.3.1:aar
androidx.loader:loader:1.0.0:aar
androidx.savedstate:savedstate:1.1.0:aar
androidx.tracing:tracing:1.0.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar
androidx.viewpager:viewpager:1.0.0:aar
androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar
androidx.test:monitor:1.8.0:aar:test-classes
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.1.0:jar
androidx.collection:collection:1.1.0:jar
androidx.lifecycle:lifecycle-common:2.3.1:jar
org.jetbrains.kotlin:kotlin-stdlib:1.7.10:jar
org.jetbrains:annotations:13.0:jar
LIST
  # aapt1 does not take the <id name="x"/> shorthand of the aars' values.
  find $AAR -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
  touch $AAR/done
fi
rm -rf target/assets target/gen && mkdir -p target/assets target/gen
cp -r $CAP/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $CAP/res \
  $(for d in $AAR/*/res; do echo -S $d; done) -A target/assets -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -F target/resources.ap_
exec mvn "$@"

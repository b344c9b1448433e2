# Called by pom.xml: unpacks the AARs that Maven copied to target/aar, links their resources and
# the app's with Debian's aapt (target/app.ap_, read by Robolectric), and compiles their R classes.
set -e
cd target; rm -rf x r; mkdir -p x r classes
S=(); P=
for a in aar/*.aar; do
  d=x/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || S+=(-S $d/res)
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
find x -path '*/res/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
aapt package -f -m --non-constant-id --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ --extra-packages ${P#:}
rm r/it/peldelor/app/R.java
javac -nowarn -d classes $(find r -name R.java)

#!/bin/sh
# Stands in for mview.exe, the mView viewer that the updater (drarovex.ModernizerController) starts after an
# update, with the argument Check_Update. It only records each start and its arguments in mview-started.log in
# its working folder. The updater builds the path the Windows way, <folder>\mview.exe: on Linux that is a file
# of that name beside the folder, e.g.  cp stubs/mview/mview.sh 'run\mview.exe'
echo "$(date '+%Y-%m-%d %H:%M:%S') $*" >> mview-started.log

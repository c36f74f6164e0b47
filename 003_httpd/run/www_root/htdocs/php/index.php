<?php echo "PHP directory index\n";

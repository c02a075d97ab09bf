# Discovers the host target: prints this machine as a <Target> element.
# Arguments: the collector's ccr folder and the host name.
use strict;
use POSIX qw(uname);

my ($ccrHome, $hostName) = @ARGV;
my ($sysName, $nodeName, $release) = uname();
$hostName = $nodeName unless defined($hostName) && length($hostName);

# The numeric part of the kernel release, e.g. 6.1.0 of 6.1.0-18-amd64
my ($version) = $release =~ /^(\d+(?:\.\d+)*)/;

sub xmlEscape
{
  my ($s) = @_;
  $s =~ s/&/&amp;/g;
  $s =~ s/</&lt;/g;
  $s =~ s/>/&gt;/g;
  $s =~ s/"/&quot;/g;
  return $s;
}

print '<Target TYPE="host" NAME="', xmlEscape($hostName), "\">\n";
print '  <Property NAME="OSVersion" VALUE="', xmlEscape($version), "\"/>\n" if defined($version);
print "</Target>\n";
